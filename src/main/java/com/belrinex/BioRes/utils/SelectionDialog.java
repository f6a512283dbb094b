package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public abstract class SelectionDialog<T> extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private final ArrayList<T> itemBuffer = new ArrayList<>();

	/**
	 * filterItem runs inside this constructor, before subclass fields are set. Overrides must not
	 * depend on them.
	 */
	public SelectionDialog(Context context, int titleResID, T[] items) {
		super(context);
		setItems(items).setTitle(titleResID);
	}

	/**
	 * Filters the items of a SelectionDialog
	 *
	 * @param item filter item
	 * @return true if item should be added to the dialog, false if it should be left out
	 */
	public abstract boolean filterItem(T item);

	private SelectionDialog<T> setItems(T[] items) {
		ArrayList<String> strings = new ArrayList<>(items.length);
		for (T e : items) {
			// filterItem is called before the null check, so it may receive null. Null items are
			// never listed.
			if (filterItem(e) && e != null) {
				strings.add(e.toString());
				itemBuffer.add(e);
			}
		}

		itemBuffer.trimToSize();
		// itemBuffer keeps the same order as the shown strings, so getItem(which) maps a clicked
		// row to its item.
		setItems(strings.toArray(new String[strings.size()]), this);
		return this;
	}

	public ArrayList<T> getItems() {
		return itemBuffer;
	}

	public T getItem(int which) {
		return itemBuffer.get(which);
	}
}
