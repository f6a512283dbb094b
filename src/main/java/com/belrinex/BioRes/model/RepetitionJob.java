/*
 * Models a send schedule: a start in seconds, a duration, an interval in days and parallel
 * per-repetition arrays for job state (JOB_*), planned time in seconds, start time and STAT_* flag
 * bits. A schedule comes from the public constructor (recurring, hour-aligned), from
 * getNewOneTimeJob (one ad-hoc job at the current second) or from JSON written by toJSON. Colors
 * and a snapshot of result IDs, titles and potencies are fixed at creation. cancel, skipJob and
 * addRepetition then change the arrays, and addRepetition grows all four together so one index
 * stays valid in each.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepetitionJob {
	public static final byte JOB_PENDING = 0;
	public static final byte JOB_DONE = 1;
	public static final byte JOB_CANCELLED = 2;	
	public static final byte JOB_SKIPPED = 3;
	public static final byte JOB_ABORTED = 4;
	public static final byte JOB_STARTED = 5;
	/**
	 * STAT_* values are bit flags combined in status, unlike JOB_* values, which are exclusive
	 * states in jobs.
	 */
	public static final byte STAT_ADDED = 2;
	public static final byte STAT_ADHOC = 4;
	private short interval = 0;	// days
	private float duration = 0;	// minutes
	private byte timespan = 0;
	private long startdate = 0;	// full hours as seconds
	public long PDF_ID = 0;
	private byte[] jobs;
	private final int[] sendColors;
	private final int[] preColors;
	private final int[] postColors;
	private long[] times;
	private long[] startTimes;
	private byte[] status; // STAT_* flags per job
	private final SendMode mode;
	private final int[] resultIDs;
	private final String[] resultTitles;
	private final String[] resultPotencies;
	
	/**
	 * Uses the current second, not rounded to the hour, so isManual is true unless creation falls
	 * exactly on an hour; interval and timespan are both 1 day.
	 */
	private RepetitionJob(float duration, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		startdate = (new Date().getTime()) / 1000L;
		this.duration = duration;
		interval = 1;
		this.mode = mode;
		jobs = new byte[1];
		timespan = 1;
		sendColors = colors;
		this.preColors = preColors;
		this.postColors = postColors;
		times = new long[jobs.length];
		startTimes = new long[jobs.length];
		status = new byte[jobs.length];
		jobs[0] = JOB_PENDING;
		times[0] = startdate;
		// A one-time job counts as added and sent immediately.
		status[0] = STAT_ADDED | STAT_ADHOC;
		startTimes[0] = startdate;
		// store text + ID
		resultIDs = new int[results.length];
		resultTitles = new String[results.length];
		resultPotencies = new String[results.length];
		for (short i = 0; i < results.length; i++) {
			resultIDs[i] = results[i].getItemID();
			resultTitles[i] = results[i].getTitle();
			resultPotencies[i] = results[i].getPotenz();
		}
	}
	
	/**
	 * start and interval are in milliseconds and totalDays in days. interval must be at least one
	 * day: a shorter one truncates this.interval to 0, and the repetition count then divides by
	 * zero.
	 */
	public RepetitionJob(long start, float duration, long interval, byte totalDays, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		startdate = start / 1000L;
		// Rounds down to a full hour: a start of 7,265,000 ms becomes 7,265 s, then 7,200 s.
		startdate -= startdate % 3600L;
		this.duration = duration;
		this.interval = (short) (interval / (24 * 3600 * 1000));
		// This is integer division, so floor changes nothing, and any interval other than daily
		// adds one job. For 7 days every 2 days this gives 3 + 1 = 4 jobs, on days 0, 2, 4 and 6;
		// daily over 7 days gives 7. A count of 0 makes jobs[0] below throw.
		int repetitions = (int) (Math.floor(totalDays / this.interval) + (this.interval == 1 ? 0 : 1));
		this.mode = mode;
		jobs = new byte[repetitions];
		timespan = totalDays;
		sendColors = colors;
		this.preColors = preColors;
		this.postColors = postColors;
		times = new long[jobs.length];
		startTimes = new long[jobs.length];
		status = new byte[jobs.length];
		jobs[0] = JOB_PENDING;
		times[0] = startdate;
		long intervalSeconds = interval / 1000L;
		// Spacing uses the full interval converted to seconds, not the rounded day count;
		// startTimes and status stay 0 for scheduled jobs.
		for (byte i = 1; i < jobs.length; i++) {
			jobs[i] = JOB_PENDING;
			times[i] = times[i - 1] + intervalSeconds;
		}
		// store text + ID
		resultIDs = new int[results.length];
		resultTitles = new String[results.length];
		resultPotencies = new String[results.length];
		for (short i = 0; i < results.length; i++) {
			resultIDs[i] = results[i].getItemID();
			resultTitles[i] = results[i].getTitle();
			resultPotencies[i] = results[i].getPotenz();
		}
	}
	
	/**
	 * Reads the layout toJSON writes, and keys read with get* are required. "s", "go", "out",
	 * "post" and "pot" fall back to 0, BOX, an empty array and an empty string, matching what
	 * toJSON leaves out. An unknown "out" name makes SendMode.valueOf throw
	 * IllegalArgumentException.
	 */
	public RepetitionJob(JSONObject json) throws JSONException {
		startdate = json.getLong("start");
		duration = (float) json.getDouble("length");
		interval = (short) json.getInt("repeat");
		timespan = (byte) json.getInt("span");
		JSONArray jobs = json.getJSONArray("jobs");
		this.jobs = new byte[jobs.length()];
		times = new long[this.jobs.length];
		startTimes = new long[this.jobs.length];
		status = new byte[this.jobs.length];
		JSONObject job;
		for (short i = 0; i < jobs.length(); i++) {
			job = jobs.getJSONObject(i);
			this.jobs[i] = (byte) job.getInt("x");
			times[i] = job.getLong("t");
			status[i] = (byte) job.optInt("s");
			startTimes[i] = job.optLong("go");
		}
		String mode = json.optString("out", "BOX");
		this.mode = SendMode.valueOf(mode);
		JSONArray colors = json.getJSONArray("colors");
		sendColors = new int[colors.length()];
		for (int i = 0; i < colors.length(); i++) {
			sendColors[i] = colors.getInt(i);
		}
		colors = json.getJSONArray("pre");
		preColors = new int[colors.length()];
		for (int i = 0; i < colors.length(); i++) {
			preColors[i] = colors.getInt(i);
		}
		colors = json.optJSONArray("post");
		if (colors == null) postColors = new int[0];
		else {
			postColors = new int[colors.length()];
			for (int i = 0; i < colors.length(); i++) {
				postColors[i] = colors.getInt(i);
			}
		}
		JSONArray results = json.getJSONArray("res");
		resultIDs = new int[results.length()];
		resultTitles = new String[results.length()];
		resultPotencies = new String[results.length()];
		for (short i = 0; i < results.length(); i++) {
			resultIDs[i] = results.getJSONObject(i).getInt("ID");
			resultTitles[i] = results.getJSONObject(i).getString("title");
			resultPotencies[i] = results.getJSONObject(i).optString("pot");
		}
	}
	
	public static RepetitionJob getNewOneTimeJob(float duration, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		return new RepetitionJob(duration, colors, preColors, postColors, results, mode);
	}

	/**
	 * True only for a single job whose start is not a multiple of 3,600 s, which the public
	 * constructor never produces since it rounds to the hour.
	 */
	public boolean isManual() { // single job not aligned to a full hour
		return (startdate % 3600 > 0) && (jobs.length == 1);
	}
	
	public long getInterval() {
		// In milliseconds, e.g. 25 days give 2,160,000,000, beyond the int range.
		return interval * 24 * 3600 * 1000L;
	}
	
	/**
	 * Converts minutes to milliseconds, truncated: 1.5 gives 90,000.
	 */
	public long getDuration() {
		return (long)(duration * 60.0f * 1000.0f);
	}
	
	public long getStartdate() {
		return startdate * 1000L;
	}
	
	public byte getTimespan() {
		return timespan;
	}
	
	public byte[] getJobs() {
		return jobs;
	}
	
	public byte[] getStatus() {
		return status;
	}
	
	public long[] getStartTimes() {
		return startTimes;
	}
	
	public SendMode getMode() {
		return mode;
	}

	public long[] getTimes() {
		return times;
	}

	public int[] getSendColors() {
		return sendColors;
	}
	
	public int[] getPreColors() {
		return preColors;
	}
	
	public int[] getPostColors() {
		return postColors;
	}
	
	public int[] getResultIDs() {
		return resultIDs;
	}
	
	public String[] getResultTitles() {
		return resultTitles;
	}
	
	public String[] getResultPotencies() {
		return resultPotencies;
	}
	
	public boolean isCancelled() {
		boolean cancelled = false;
		for (byte job : jobs) {
			if (job == JOB_CANCELLED) {				
				cancelled = true;
				break;
			}
		}
		return cancelled;
	}
	
	/**
	 * Only pending jobs change; done, skipped, aborted or started ones keep their state, so if
	 * none was pending isCancelled stays false afterwards.
	 */
	public void cancel() {
		for (byte i = 0; i < jobs.length; i++) {
			if (jobs[i] == JOB_PENDING) jobs[i] = JOB_CANCELLED;
		}
	}
	
	public boolean isAdded(byte repIndex) {
		return (status[repIndex] & STAT_ADDED) > 0;
	}
	
	public boolean wasSentImmediately(byte repIndex) {
		return (status[repIndex] & STAT_ADHOC) > 0;	
	}
	
	/**
	 * When repetition repIndex is sent, in ms: one sent at once at its own time, a scheduled one
	 * from the night start of its day on (see SendActivity).
	 */
	public long getSendTime(byte repIndex) {
		// With the night start at 22:30, the offset is (22 × 60 + 30) × 60,000 = 81,000,000 ms
		// after the planned time.
		return times[repIndex] * 1000L + (wasSentImmediately(repIndex) ? 0
				: (Config.startNight.getHour() * 60L + Config.startNight.getMinute()) * 60000L);
	}

	/**
	 * Appends one pending repetition. With STAT_ADHOC it is timed now; otherwise it falls one step
	 * after the last time, the step being the gap between the first two times, so at least two
	 * must exist or times[1] throws. STAT_ADDED is always set on the new entry.
	 */
	public void addRepetition(byte status) {
		long time;
		if ((status & STAT_ADHOC) > 0) time = (new Date().getTime()) / 1000L;
		else {
			// Times of 7,200 and 180,000 give a step of 172,800 s, so the new time is the last
			// time plus 172,800.
			int interval = (int) ((times[1] - times[0]));
			wasSentImmediately((byte) (times.length - 1));
			time = times[times.length - 1] + interval;
		}
		// All four arrays grow by one here so they stay parallel; any new per-repetition array
		// must be grown the same way.
		this.status = Arrays.copyOf(this.status, this.status.length + 1);
		this.status[this.status.length - 1] = (byte) (status | STAT_ADDED);
		startTimes = Arrays.copyOf(startTimes, startTimes.length + 1);
		startTimes[startTimes.length - 1] = 0;
		times = Arrays.copyOf(times, times.length + 1);
		times[times.length - 1] = time;
		jobs = Arrays.copyOf(jobs, jobs.length + 1);
		jobs[jobs.length - 1] = JOB_PENDING;
	}
	
	/**
	 * Any state, done or cancelled included, is overwritten; an index outside jobs throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void skipJob(byte index) {
		if (index < 0 || index >= jobs.length) throw new ArrayIndexOutOfBoundsException(index);
		jobs[index] = JOB_SKIPPED;		
	}
	
	/**
	 * Zero status and start time, empty post colors, empty potencies and BOX mode are left out;
	 * the JSON constructor restores each to the same default, so a round trip keeps them.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray jobs = new JSONArray();
		JSONArray colors = new JSONArray();
		JSONArray preColors = new JSONArray();
		JSONArray postColors = new JSONArray();
		JSONArray results = new JSONArray();
		for (byte i = 0; i < this.jobs.length; i++) {
			JSONObject jobJSON = new JSONObject();
			jobJSON.put("x", this.jobs[i]);
			jobJSON.put("t", times[i]);
			if (status[i] > 0) jobJSON.put("s", status[i]);
			if (startTimes[i] > 0) jobJSON.put("go", startTimes[i]);
			jobs.put(jobJSON);
		}
		for (int i = 0; i < sendColors.length; i++) colors.put(sendColors[i]);
		for (int i = 0; i < this.preColors.length; i++) preColors.put(this.preColors[i]);
		for (int i = 0; i < this.postColors.length; i++) postColors.put(this.postColors[i]);
		for (short i = 0; i < resultIDs.length; i++) {
			JSONObject result = new JSONObject();
			result.put("ID", resultIDs[i]);
			result.put("title", resultTitles[i]);
			// don't push potency if none was set
			if (!resultPotencies[i].isEmpty()) result.put("pot", resultPotencies[i]);
			results.put(result);
		}
		json.put("start", startdate);
		json.put("jobs", jobs);
		json.put("length", duration);
		json.put("repeat", (int) interval);
		json.put("span", timespan);
		json.put("colors", colors);
		json.put("pre", preColors);
		if (postColors.length() > 0) json.put("post", postColors);
		json.put("res", results);
		// A null mode is also left out and reads back as BOX.
		if (mode != null && mode != SendMode.BOX) json.put("out", mode.name());
		return json;
	}
	
	/**
	 * Same as toJSON but without the color arrays; since the JSON constructor requires "colors"
	 * and "pre", it throws JSONException on this output.
	 */
	public JSONObject toFilteredJSON() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray jobs = new JSONArray();
		JSONArray results = new JSONArray();
		for (byte i = 0; i < this.jobs.length; i++) {
			JSONObject jobJSON = new JSONObject();
			jobJSON.put("x", this.jobs[i]);
			jobJSON.put("t", times[i]);
			if (status[i] > 0) jobJSON.put("s", status[i]);
			if (startTimes[i] > 0) jobJSON.put("go", startTimes[i]);
			jobs.put(jobJSON);
		}
		for (short i = 0; i < resultIDs.length; i++) {
			JSONObject result = new JSONObject();
			result.put("ID", resultIDs[i]);
			result.put("title", resultTitles[i]);
			// don't push potency if none was set
			if (!resultPotencies[i].isEmpty()) result.put("pot", resultPotencies[i]);
			results.put(result);
		}
		json.put("start", startdate);
		json.put("jobs", jobs);
		json.put("length", duration);
		json.put("repeat", (int) interval);
		json.put("span", timespan);
		json.put("res", results);
		if (mode != null && mode != SendMode.BOX) json.put("out", mode.name());
		return json;
	}
	
	@Override
	public String toString() {
		// Formats the start date for the current activity, marked m for manual and x when any job
		// is cancelled.
		String text = IO_Util.formatDate(FlowController.currentActivity, new Date(startdate * 1000L), null);
		if (isManual() && isCancelled()) text += " (m,x)";
		else if (isCancelled()) text += " (x)";
		else if (isManual()) {
			text += " (m)";
		}
		return text;
	}
}
