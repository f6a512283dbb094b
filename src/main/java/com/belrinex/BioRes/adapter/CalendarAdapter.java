package com.belrinex.BioRes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Day cells of the CalendarView: the days from start to end, preceded by empty cells so that each
 * column is one weekday. Each day lists the times (night start) of the pending repetitions of all
 * job files.
 * The job files are read again on every notifyDataSetChanged().
 */
public class CalendarAdapter extends BaseAdapter {
	private final Context ctx;
	private Date start = null;
	private Date end = null;
	// empty cells before the first day
	private int offset = 0;
	// start of each day (local midnight); one more entry than days
	private long[] dayStarts = new long[0];
	private ArrayList<ArrayList<Long>> times = new ArrayList<ArrayList<Long>>();

	public CalendarAdapter(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Minutes of the current day in the default time zone (differs from 1440 on days of a DST change).
	 */
	public static int calcMinutesPerDay() {
		Calendar cal = Calendar.getInstance();
		setMidnight(cal);
		long from = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return (int) ((cal.getTimeInMillis() - from) / 60000L);
	}

	private static void setMidnight(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Sets the shown days (call on the UI thread).
	 */
	public void setRange(Date start, Date end) {
		this.start = start;
		this.end = end;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		load();
		super.notifyDataSetChanged();
	}

	private void load() {
		times = new ArrayList<ArrayList<Long>>();
		if (start == null || end == null) {
			dayStarts = new long[0];
			offset = 0;
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		setMidnight(cal);
		offset = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		ArrayList<Long> starts = new ArrayList<Long>();
		while (cal.getTimeInMillis() <= end.getTime()) {
			starts.add(cal.getTimeInMillis());
			times.add(new ArrayList<Long>());
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		starts.add(cal.getTimeInMillis());
		dayStarts = new long[starts.size()];
		for (int i = 0; i < dayStarts.length; i++) dayStarts[i] = starts.get(i);

		// the user ID is the part of the file name before the first "_"
		for (File file : IO_Util.getJobFiles(ctx)) {
			try {
				int userID = Integer.parseInt(file.getName().split("_")[0]);
				for (RepetitionJob job : IO_Util.getJobs(ctx, userID, true)) {
					for (int i = 0; i < job.getJobs().length; i++) {
						if (job.getJobs()[i] != RepetitionJob.JOB_PENDING) continue;
						addTime(job.getSendTime((byte) i));
					}
				}
			} catch (JSONException | IOException e) {
				DebugUtility.logException(e);
			}
		}
	}

	private void addTime(long time) {
		for (int d = 0; d < times.size(); d++) {
			if (time >= dayStarts[d] && time < dayStarts[d + 1]) {
				ArrayList<Long> day = times.get(d);
				int i = 0;
				while (i < day.size() && day.get(i) < time) i++;
				day.add(i, time);
				return;
			}
		}
	}

	@Override
	public int getCount() {
		return times.isEmpty() ? 0 : offset + times.size();
	}

	/**
	 * The day of the cell, or null for an empty cell before the first day.
	 */
	@Override
	public Date getItem(int position) {
		if (position < offset) return null;
		return new Date(dayStarts[position - offset]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) cell = (TextView) LayoutInflater.from(ctx).inflate(R.layout.listitem_calendar, parent, false);
		if (position < offset) {
			cell.setText("");
			return cell;
		}
		int day = position - offset;
		StringBuilder text = new StringBuilder(new SimpleDateFormat("EE dd.MM.", Locale.getDefault()).format(new Date(dayStarts[day])));
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		for (Long time : times.get(day)) {
			text.append('\n').append(timeFormat.format(new Date(time)));
		}
		cell.setText(text);
		return cell;
	}
}
