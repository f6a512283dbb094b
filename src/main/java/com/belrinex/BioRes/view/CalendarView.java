package com.belrinex.BioRes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.belrinex.BioRes.adapter.CalendarAdapter;

import java.util.Date;

/**
 * Month grid (one column per weekday) of the scheduled repetitions between start and end.
 * setStart/setEnd may be called from a worker thread; the adapter is updated on the UI thread.
 */
public class CalendarView extends GridView {
	private Date start = null;
	private Date end = null;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(7);
		setAdapter(new CalendarAdapter(context));
	}

	public void setStart(Date start) {
		this.start = start;
		updateRange();
	}

	public void setEnd(Date end) {
		this.end = end;
		updateRange();
	}

	private void updateRange() {
		final Date s = start;
		final Date e = end;
		if (s == null || e == null) return;
		post(new Runnable() {
			@Override
			public void run() {
				((CalendarAdapter) getAdapter()).setRange(s, e);
			}
		});
	}
}
