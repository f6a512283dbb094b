/*
 * Lists visit entries from a caller-owned array, showing each entry's date and test count, with a
 * parallel selection array that tints rows. Both mutators write into these arrays and refresh the
 * list at once, so the caller's array also sees entries replaced through setEntry.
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
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Date;

/**
 * Lists the visits (newest first, as given) with their date and number of tests.
 * setSelected and setEntry refresh the list themselves.
 */
public class VisitListAdapter extends BaseAdapter {
	private final ExtendedLogEntry[] entries;
	private final Context ctx;
	private final boolean[] selected;

	public VisitListAdapter(ExtendedLogEntry[] entries, Context ctx) {
		this.entries = entries;
		this.ctx = ctx;
		// Sized once from entries, so positions given to setSelected must stay below the visit
		// count; the array never grows.
		selected = new boolean[entries.length];
	}

	public void setSelected(int position, boolean selected) {
		this.selected[position] = selected;
		notifyDataSetChanged();
	}

	public void setEntry(int position, ExtendedLogEntry entry) {
		entries[position] = entry;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.length;
	}

	@Override
	public ExtendedLogEntry getItem(int position) {
		return entries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) row = (TextView) LayoutInflater.from(ctx).inflate(R.layout.listitem_simple, parent, false);
		ExtendedLogEntry entry = entries[position];
		// a slot stays null when its visit could not be parsed
		if (entry == null) {
			row.setText("");
		} else {
			// Missing tests count as zero, giving 0 in the visit_tests string.
			int tests = entry.getTests() == null ? 0 : entry.getTests().length();
			row.setText(IO_Util.formatDateTime(ctx, new Date(entry.getDate()), null)
					+ "\n" + ctx.getString(R.string.visit_tests, tests));
		}
		// Empty slots still get the selection tint, since this line runs for null entries too.
		row.setBackgroundColor(selected[position] ? DataUtility.getColor(android.R.color.holo_blue_light, ctx) : Color.TRANSPARENT);
		return row;
	}
}
