package com.belrinex.BioRes.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device and turns the screen on for a scheduled send.
 */
public class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static synchronized void acquire(Context ctx) {
		release();
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "BioRes:send");
		// released in SendActivity.onStart; the timeout only covers a start that never happens
		wakeLock.acquire(60 * 1000L);
	}

	/**
	 * Safe without a prior acquire and when called more than once.
	 */
	public static synchronized void release() {
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		wakeLock = null;
	}
}
