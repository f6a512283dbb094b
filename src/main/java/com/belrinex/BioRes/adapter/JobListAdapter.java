package com.belrinex.BioRes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.RepetitionJob;

/**
 * Lists the jobs of one user in file order. getItem returns the array's own instances, so changes
 * made to them reach the array that is saved.
 */
public class JobListAdapter extends BaseAdapter {
	private final RepetitionJob[] jobs;

	public JobListAdapter(RepetitionJob[] jobs) {
		this.jobs = jobs;
	}

	@Override
	public int getCount() {
		return jobs.length;
	}

	/**
	 * Returns null for a position outside the list (e.g. item 0 of an empty list).
	 */
	@Override
	public RepetitionJob getItem(int position) {
		if (position < 0 || position >= jobs.length) return null;
		return jobs[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_simple, parent, false);
		// start date plus (m)/(x) markers
		row.setText(jobs[position].toString());
		return row;
	}
}
