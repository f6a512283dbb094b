/*
 * Sends debug and error lines to Logcat under one shared tag unless the caller passes its own tag,
 * and logs uncaught exceptions before the crash goes on.
 */
package com.belrinex.BioRes.utils;

import android.util.Log;

/**
 * Logging helpers (null-safe, no Context needed) and a crash handler that records the crash and
 * then delegates to the handler it wraps.
 */
public class DebugUtility implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "BioRes";

	private final Thread.UncaughtExceptionHandler wrapped;

	public DebugUtility(Thread.UncaughtExceptionHandler wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logException(t, e);
		// With a null wrapped handler the crash is only logged; otherwise the wrapped handler runs
		// after logging, so its own handling still follows.
		if (wrapped != null) wrapped.uncaughtException(t, e);
	}

	public static void log(String msg) {
		// String.valueOf turns a null msg into the text "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void logError(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception", e);
	}

	public static void logException(Thread t, Throwable e) {
		Log.e(TAG, "uncaught exception in thread " + (t == null ? "?" : t.getName()), e);
	}
}
