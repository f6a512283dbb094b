package com.belrinex.BioRes.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Storage of users, jobs, logs, checklists, config and PDFs, plus a few device helpers.
 * Private files: "users", "config", "testvalues", "checklist_<user>_<index>[_meta]".
 * External dir: "<user>_log.json", "<user>_jobs.json", "pdf/<user>/".
 */
public class IO_Util {

	private static final String USERS_FILE = "users";
	private static final String CONFIG_FILE = "config";
	private static final Pattern JOB_FILE_PATTERN = Pattern.compile("^-?\\d+_jobs\\.json$");
	/** addJob refuses a new job while this many jobs still have pending repetitions. */
	private static final int MAX_OPEN_JOBS = 10;

	// ########## dates ##########

	/**
	 * Date only, in the zone tzID (null: default zone). ctx may be null.
	 */
	public static String formatDate(Context ctx, Date date, String tzID) {
		DateFormat format = android.text.format.DateFormat.getDateFormat(ctx != null ? ctx : App.getContext());
		if (tzID != null) format.setTimeZone(TimeZone.getTimeZone(tzID));
		return format.format(date);
	}

	public static String formatDateTime(Context ctx, Date date, String tzID) {
		Context c = ctx != null ? ctx : App.getContext();
		DateFormat time = android.text.format.DateFormat.getTimeFormat(c);
		if (tzID != null) time.setTimeZone(TimeZone.getTimeZone(tzID));
		return formatDate(c, date, tzID) + " " + time.format(date);
	}

	// ########## news ##########

	public static boolean hasNews(Context ctx) {
		return FS_Utility.fileExistsInCache("news.html", ctx);
	}

	// ########## checklists ##########

	private static String getCheckListFilename(int userID, byte index) {
		return "checklist_" + userID + "_" + index;
	}

	private static String getCheckListMetaFilename(int userID, byte index) {
		return getCheckListFilename(userID, index) + "_meta";
	}

	/**
	 * Never null; empty when the list is missing or unreadable.
	 */
	public static Result[] loadCheckList(int userID, byte index, Context ctx) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(ctx.openFileInput(getCheckListFilename(userID, index)));
			Result[] items = (Result[]) in.readObject();
			return items != null ? items : new Result[0];
		} catch (FileNotFoundException e) {
			return new Result[0];
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			return new Result[0];
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void saveCheckList(int userID, byte index, Result[] items, Context ctx) throws IOException {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(ctx.openFileOutput(getCheckListFilename(userID, index), Context.MODE_PRIVATE));
			out.writeObject(items);
			out.close();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Null when the list has no metadata.
	 */
	public static JSONObject getCheckListMetaData(int userID, byte listIndex, Context ctx) throws IOException, JSONException {
		String content = FS_Utility.fileGetContent(getCheckListMetaFilename(userID, listIndex), ctx, false);
		if (content == null || content.isEmpty()) return null;
		return new JSONObject(content);
	}

	/**
	 * Stores conf under "conf". reserved: callers pass 0; it is not used.
	 */
	public static void updateCheckListMeta(int userID, byte listIndex, Context ctx, int reserved, SendConfig conf) throws IOException {
		JSONObject meta = null;
		try {
			meta = getCheckListMetaData(userID, listIndex, ctx);
		} catch (JSONException e) {
			// damaged metadata is replaced
			DebugUtility.logException(e);
		}
		if (meta == null) meta = new JSONObject();
		try {
			meta.put("conf", conf.toJSON());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FS_Utility.filePutContent(meta.toString(), getCheckListMetaFilename(userID, listIndex), ctx);
	}

	/**
	 * The saved send config of the current user's list, or null.
	 */
	public static SendConfig getCheckListConfig(byte listIndex, Context ctx) {
		try {
			JSONObject meta = getCheckListMetaData(DataSingleton.get().currentUser.getID(), listIndex, ctx);
			if (meta == null) return null;
			JSONObject conf = meta.optJSONObject("conf");
			if (conf == null) return null;
			return SendConfig.parse(conf);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			return null;
		}
	}

	/**
	 * Deletes every checklist file of the user (lists and metadata). False when one could not be
	 * deleted.
	 */
	public static boolean deleteChecklists(Context ctx, int userID) throws IOException {
		final String prefix = "checklist_" + userID + "_";
		File[] files = ctx.getFilesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().startsWith(prefix);
			}
		});
		if (files == null) throw new IOException("cannot list " + ctx.getFilesDir().getAbsolutePath());
		for (File file : files) {
			if (!file.delete()) {
				DebugUtility.logError("couldn't delete " + file.getAbsolutePath());
				return false;
			}
		}
		return true;
	}

	// ########## DBs ##########

	/**
	 * Comma-separated IDs of the selected DBs. type and x are not used (callers pass null, -1).
	 */
	public static String generateDBList(DB[] dbs, TestType type, short x) {
		return DataUtility.join(generateDB_IDList(dbs, type, x), ",");
	}

	/**
	 * IDs of the selected DBs. type and x are not used (callers pass null, -1).
	 */
	public static int[] generateDB_IDList(DB[] dbs, TestType type, short x) {
		int[] ids = new int[dbs.length];
		int count = 0;
		for (DB db : dbs) {
			if (db.isSelected()) ids[count++] = db.getID();
		}
		return Arrays.copyOf(ids, count);
	}

	/**
	 * True when the user's credits cover the selected DBs together.
	 */
	public static boolean checkCredits(DB[] dbs) {
		int sum = 0;
		for (DB db : dbs) {
			if (db.isSelected()) sum += db.getCredits();
		}
		return sum <= DataSingleton.get().userCredits;
	}

	/**
	 * Fills DataSingleton's DBs from the offline cache files "DB_<n>.json".
	 */
	public static void loadCachedDBs(Context ctx) {
		File dir = ctx.getCacheDir();
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && Modules.OfflineMode.DB_CACHE_PATTERN.matcher(file.getName()).matches();
			}
		});
		if (files == null) return;
		Arrays.sort(files);
		ArrayList<DB> dbs = new ArrayList<>();
		for (File file : files) {
			try {
				String content = FS_Utility.getFile(dir, file.getName(), true);
				if (content != null) dbs.add(new DB(new JSONObject(content)));
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}
		DataSingleton.get().setDBs(dbs.toArray(new DB[0]));
	}

	// ########## users ##########

	/**
	 * Null when no users were saved yet.
	 */
	public static User[] readUsers(Context ctx) throws IOException, JSONException {
		String content = FS_Utility.fileGetContent(USERS_FILE, ctx, false);
		if (content == null) return null;
		if (content.isEmpty()) return new User[0];
		JSONArray array = new JSONArray(content);
		User[] users = new User[array.length()];
		for (int i = 0; i < users.length; i++) {
			users[i] = new User(array.getJSONObject(i));
		}
		return users;
	}

	public static boolean saveUsers(User[] users, Context ctx) {
		try {
			JSONStringer array = new JSONStringer();
			array.array();
			for (User user : users) {
				array.value(user.toJSON());
			}
			array.endArray();
			FS_Utility.filePutContent(array.toString(), USERS_FILE, ctx);
			return true;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			return false;
		}
	}

	/**
	 * Array index of the user, -1 when unknown.
	 */
	public static short getUserIndexByID(int id, User[] users) {
		for (short i = 0; i < users.length; i++) {
			if (users[i] != null && users[i].getID() == id) return i;
		}
		return -1;
	}

	/**
	 * The birthday EditText, with the local date pattern as hint.
	 */
	public static EditText setDateHint(Activity act) {
		EditText et = (EditText) act.findViewById(R.id.et_birthday);
		DateFormat format = android.text.format.DateFormat.getDateFormat(act);
		if (et != null && format instanceof SimpleDateFormat)
			et.setHint(((SimpleDateFormat) format).toLocalizedPattern());
		return et;
	}

	// ########## config ##########

	/**
	 * Loads the private file "config"; a missing file keeps the defaults.
	 */
	public static void loadConfig(Context ctx) {
		try {
			String content = FS_Utility.fileGetContent(CONFIG_FILE, ctx, false);
			if (content == null || content.isEmpty()) return;
			Config.fromJSON(new JSONObject(content));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
	}

	public static void saveConfig(Context ctx) throws JSONException, IOException {
		FS_Utility.filePutContent(Config.toJSON().toString(), CONFIG_FILE, ctx != null ? ctx : App.getContext());
	}

	// ########## test values ##########

	/**
	 * DataSingleton.testValues as one object keyed by user id.
	 */
	public static JSONObject testValuesToJSON() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<Integer, JSONObject> entry : DataSingleton.get().testValues.entrySet()) {
			json.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return json;
	}

	/**
	 * Stores the server's scale info for the current user as
	 * {"<dbID>": {"cams": n, "<camIndex>": {"min", "avg", "max"}}} and returns all test values.
	 */
	public static JSONObject processScaleInfo(int dbID, int firstFotoCamIndex, int min, int avg, int max, int cameraCount) throws JSONException {
		int userID = DataSingleton.get().currentUser.getID();
		JSONObject userValues = DataSingleton.get().testValues.get(userID);
		if (userValues == null) {
			userValues = new JSONObject();
			DataSingleton.get().testValues.put(userID, userValues);
		}
		JSONObject dbValues = userValues.optJSONObject(String.valueOf(dbID));
		if (dbValues == null) dbValues = new JSONObject();
		JSONObject scale = new JSONObject();
		scale.put("min", min);
		scale.put("avg", avg);
		scale.put("max", max);
		dbValues.put("cams", cameraCount);
		dbValues.put(String.valueOf(firstFotoCamIndex), scale);
		userValues.put(String.valueOf(dbID), dbValues);
		return testValuesToJSON();
	}

	// ########## device ##########

	public static int getCameraCount(Context ctx) {
		try {
			CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
			return cm.getCameraIdList().length;
		} catch (CameraAccessException e) {
			DebugUtility.logException(e);
			return 0;
		}
	}

	public static float getDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	@SuppressWarnings("deprecation")
	public static boolean isMobileDataEnabled(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				return tm != null && tm.isDataEnabled();
			} catch (SecurityException e) {
				DebugUtility.logException(e);
			}
		}
		return Settings.Global.getInt(ctx.getContentResolver(), "mobile_data", 0) == 1;
	}

	/**
	 * Switches off Wi-Fi and Bluetooth as far as the platform lets an app do it.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static void disableEverything(Context ctx) {
		try {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) wm.setWifiEnabled(false);
		} catch (SecurityException e) {
			DebugUtility.logException(e);
		}
		try {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null) bt.disable();
		} catch (SecurityException e) {
			DebugUtility.logException(e);
		}
	}

	// ########## files ##########

	/**
	 * The legacy folder under the public Pictures dir.
	 */
	public static String generateFoldername() {
		return "BioRes";
	}

	public static String generateLogFilename(int userID) {
		return userID + "_log.json";
	}

	/**
	 * Test objects of the legacy log, which has one test per line: "time;db_IDs;DBs;text" with
	 * time in epoch seconds.
	 */
	public static JSONArray decodeLog(String legacyContent) throws JSONException {
		JSONArray tests = new JSONArray();
		for (String line : legacyContent.split("\\r?\\n")) {
			if (line.trim().isEmpty()) continue;
			String[] parts = line.split(";", 4);
			if (parts.length < 2) throw new JSONException("flawed log line: " + line);
			JSONObject test = new JSONObject();
			try {
				test.put("time", Long.parseLong(parts[0].trim()));
			} catch (NumberFormatException e) {
				throw new JSONException("flawed log time: " + parts[0]);
			}
			test.put("db_IDs", parts[1].trim());
			test.put("DBs", parts.length > 2 ? parts[2] : "");
			test.put("text", parts.length > 3 ? parts[3] : "");
			tests.put(test);
		}
		return tests;
	}

	/**
	 * Converts the legacy log into visits (a test joins the previous visit under the
	 * isLastEntryUsable rule: same day with Config.saveVisitPerDay, else within 2 h of the visit
	 * start), saves it as the current user's log and returns the new content.
	 */
	public static String transformLog(String legacyContent, Context ctx) throws IOException, JSONException {
		JSONArray tests = decodeLog(legacyContent);
		JSONArray visits = new JSONArray();
		JSONObject visit = null;
		for (int i = 0; i < tests.length(); i++) {
			JSONObject test = tests.getJSONObject(i);
			long time = test.getLong("time") * 1000L;
			if (visit == null || !sameVisit(visit.getLong("date"), time)) {
				visit = new JSONObject();
				visit.put("date", time);
				visit.put("tests", new JSONArray());
				visit.put("comment_text", "");
				visit.put("comment_type", 1); // tag "test"
				visits.put(visit);
			}
			visit.getJSONArray("tests").put(test);
		}
		String result = visits.toString();
		if (!FS_Utility.filePutContentExternal(result, generateLogFilename(DataSingleton.get().currentUser.getID()), false, ctx))
			throw new IOException("log not written");
		return result;
	}

	private static boolean sameVisit(long visitDate, long time) {
		if (!Config.saveVisitPerDay) return time - visitDate < 1000L * 60 * 120;
		Calendar calVisit = Calendar.getInstance();
		calVisit.setTimeInMillis(visitDate);
		Calendar calTest = Calendar.getInstance();
		calTest.setTimeInMillis(time);
		return calVisit.get(Calendar.YEAR) == calTest.get(Calendar.YEAR)
				&& calVisit.get(Calendar.DAY_OF_YEAR) == calTest.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * img: one path (String) or a JSONArray of paths.
	 */
	public static void deleteTestImages(Object img, Context ctx) throws JSONException {
		if (img instanceof String) {
			FS_Utility.deleteGlobalFile(FS_Utility.getImage(ctx, (String) img));
		} else if (img instanceof JSONArray) {
			JSONArray paths = (JSONArray) img;
			for (int i = 0; i < paths.length(); i++) {
				FS_Utility.deleteGlobalFile(FS_Utility.getImage(ctx, paths.getString(i)));
			}
		}
	}

	// ########## PDFs ##########

	public static File getPDFDir(int userID, Context ctx) {
		return new File(FS_Utility.getExternalDir(ctx), "pdf/" + userID);
	}

	/**
	 * PDF of a visit (visit date in ms). The dir is created so the file can be written.
	 */
	public static File getPDF(int userID, long visitDateMs, Context ctx) {
		File dir = getPDFDir(userID, ctx);
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, "visit_" + visitDateMs + ".pdf");
	}

	/**
	 * PDF of a send job (RepetitionJob.PDF_ID, seconds). The dir is created so the file can be
	 * written.
	 */
	public static File getSendingPDF(int userID, long pdfIdSeconds, Context ctx) {
		File dir = getPDFDir(userID, ctx);
		if (!dir.exists()) dir.mkdirs();
		return new File(dir, "sending_" + pdfIdSeconds + ".pdf");
	}

	public static void openPDF(File file, Activity act) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(AppFileProvider.getPDFUri(file), "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no viewer
			e.printStackTrace();
			DebugUtility.logException(e);
		}
	}

	// ########## jobs ##########

	public static String getJobFilename(int userID) {
		return userID + "_jobs.json";
	}

	/**
	 * The job files of all users in the external dir.
	 */
	public static File[] getJobFiles(Context ctx) {
		File[] files = FS_Utility.getExternalDir(ctx).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && JOB_FILE_PATTERN.matcher(file.getName()).matches();
			}
		});
		return files != null ? files : new File[0];
	}

	/**
	 * The user's jobs in file order (newest last); empty when there is no file. flag: callers
	 * pass true; it is not used.
	 */
	public static RepetitionJob[] getJobs(Context ctx, int userID, boolean flag) throws JSONException, IOException {
		String content = FS_Utility.fileGetContentExternal(getJobFilename(userID), ctx);
		if (content == null || content.trim().isEmpty()) return new RepetitionJob[0];
		JSONArray array = new JSONArray(content);
		RepetitionJob[] jobs = new RepetitionJob[array.length()];
		for (int i = 0; i < jobs.length; i++) {
			jobs[i] = new RepetitionJob(array.getJSONObject(i));
		}
		return jobs;
	}

	public static boolean saveJobs(RepetitionJob[] jobs, int userID, Context ctx, boolean append) throws IOException, JSONException {
		JSONStringer array = new JSONStringer();
		array.array();
		for (RepetitionJob job : jobs) {
			array.value(job.toJSON());
		}
		array.endArray();
		return FS_Utility.filePutContentExternal(array.toString(), getJobFilename(userID), append, ctx);
	}

	/**
	 * Appends the job to the user's job file. Returns null when added; when MAX_OPEN_JOBS jobs
	 * still have pending repetitions, nothing is added and the end of the earliest of them is
	 * returned. Throws IllegalStateException when the file could not be written. A repeating
	 * job (re)sets the night schedule.
	 */
	public static Calendar addJob(RepetitionJob job, int userID, Context ctx) throws IOException, JSONException {
		RepetitionJob[] jobs = getJobs(ctx, userID, true);

		int open = 0;
		long firstEnd = Long.MAX_VALUE;
		for (RepetitionJob j : jobs) {
			if (hasPending(j)) {
				open++;
				long end = j.getTimes()[j.getTimes().length - 1] * 1000L + j.getDuration();
				if (end < firstEnd) firstEnd = end;
			}
		}
		if (open >= MAX_OPEN_JOBS) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(firstEnd);
			return cal;
		}

		RepetitionJob[] newJobs = Arrays.copyOf(jobs, jobs.length + 1);
		newJobs[jobs.length] = job;
		if (!saveJobs(newJobs, userID, ctx, false))
			throw new IllegalStateException("job file not written");

		if (!job.isManual() && ctx instanceof Activity && Features.hasSendSchedule())
			Receiver.activateSchedule((Activity) ctx);
		return null;
	}

	private static boolean hasPending(RepetitionJob job) {
		for (byte state : job.getJobs()) {
			if (state == RepetitionJob.JOB_PENDING) return true;
		}
		return false;
	}
}
