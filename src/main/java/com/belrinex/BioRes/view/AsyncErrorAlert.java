package com.belrinex.BioRes.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.belrinex.BioRes.R;

/**
 * Shows an error message in an AlertDialog; run it on the UI thread (e.g. via runOnUiThread).
 */
public class AsyncErrorAlert implements Runnable {
	private final int messageResId;
	private final Activity act;

	public AsyncErrorAlert(int messageResId, Activity act) {
		this.messageResId = messageResId;
		this.act = act;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(act)
				.setTitle(R.string.error)
				.setMessage(messageResId)
				.setNeutralButton(R.string.OK, null)
				.show();
	}
}
