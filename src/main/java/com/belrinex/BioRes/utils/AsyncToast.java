package com.belrinex.BioRes.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast; meant for runOnUiThread from a worker thread.
 */
public class AsyncToast implements Runnable {
	private final Context ctx;
	private final String text;

	public AsyncToast(Context ctx, int stringResId) {
		this(ctx, ctx.getString(stringResId));
	}

	public AsyncToast(Context ctx, String text) {
		this.ctx = ctx;
		this.text = text;
	}

	@Override
	public void run() {
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
}
