/*
 * Backs a list of one job's repetitions: setJob picks the job and sizes a fresh selection array to
 * its repetitions, and getView shows each repetition's send time, state label and flags, tinting
 * selected rows. Selection state is shared with callers through getSelected, which hands out the
 * live array, so the adapter itself never changes it after setJob.
 */
package com.belrinex.BioRes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Date;

/**
 * Lists the repetitions of one job: position i is repetition i (time, state and flags).
 * Selected rows are highlighted; selections are only cleared by setJob.
 */
public class RepetitionsAdapter extends BaseAdapter {
	private final Context ctx;
	private RepetitionJob job = null;
	private boolean[] selected = new boolean[0];

	public RepetitionsAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void setJob(RepetitionJob job) {
		this.job = job;
		// Resetting here keeps selected as long as the repetitions; a null job gives an empty
		// array and zero rows.
		selected = new boolean[job == null ? 0 : job.getJobs().length];
	}

	public RepetitionJob getJob() {
		return job;
	}

	/**
	 * The returned array is the field itself, so a caller setting an entry changes what getView
	 * highlights on the next refresh.
	 */
	public boolean[] getSelected() {
		return selected;
	}

	public int getSelectionCount() {
		int count = 0;
		for (boolean b : selected) {
			if (b) count++;
		}
		return count;
	}

	@Override
	public int getCount() {
		return job == null ? 0 : job.getJobs().length;
	}

	/**
	 * The state (RepetitionJob.JOB_*) of the repetition.
	 */
	@Override
	public Byte getItem(int position) {
		return job.getJobs()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) row = (TextView) LayoutInflater.from(ctx).inflate(R.layout.listitem_simple, parent, false);
		String time = IO_Util.formatDateTime(ctx, new Date(job.getSendTime((byte) position)), null);
		row.setText(time + " – " + DataUtility.getLabelForJobState(ctx, job.getJobs()[position]) + DataUtility.getFlagsForJob(job, (byte) position));
		// The bound check makes a row past the end of the selection array render unselected rather
		// than throw.
		boolean isSelected = position < selected.length && selected[position];
		row.setBackgroundColor(isSelected ? DataUtility.getColor(android.R.color.holo_blue_light, ctx) : Color.TRANSPARENT);
		return row;
	}
}
