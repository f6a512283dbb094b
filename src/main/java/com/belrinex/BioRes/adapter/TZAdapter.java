package com.belrinex.BioRes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;

import java.util.TimeZone;

/**
 * Time zones for a Spinner: position 0 is the "please select" placeholder (getItem returns null),
 * positions from 1 on are the available time zones by ID.
 */
public class TZAdapter extends BaseAdapter {
	private final Context ctx;
	private final String[] ids;

	public TZAdapter(Context ctx) {
		this.ctx = ctx;
		ids = TimeZone.getAvailableIDs();
	}

	@Override
	public int getCount() {
		return ids.length + 1;
	}

	@Override
	public TimeZone getItem(int position) {
		if (position == 0) return null;
		return TimeZone.getTimeZone(ids[position - 1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) row = (TextView) LayoutInflater.from(ctx).inflate(R.layout.listitem_simple, parent, false);
		if (position == 0) row.setText(R.string.please_select);
		else row.setText(ids[position - 1]);
		return row;
	}
}
