package com.belrinex.BioRes.view;

import android.content.Context;

/**
 * The app's progress dialog; everything the callers use comes from android.app.ProgressDialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
