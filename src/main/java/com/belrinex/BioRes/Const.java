package com.belrinex.BioRes;

public class Const {

	/** Unwind to the main screen. */
	public static boolean backToSelection = false;
	/** Send again after the permission page closed. */
	public static boolean forceSend = false;
	/** The DB list changed on the server (buy-DBs page closed). */
	public static boolean dbListChanged = false;

	/** Send durations in minutes; spinner position = index. At most one entry of a day or more. */
	public static final float[] durations = {1, 2, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 360, 480, 720, 1440};

	/**
	 * Base URL of the service, without a trailing slash.
	 */
	public static String getServiceURL() {
		return System.getProperty("biores.service", "https://api.vendor.example/biores");
	}
}
