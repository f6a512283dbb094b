package com.belrinex.BioRes;

import android.app.Application;
import android.content.Context;

import com.belrinex.BioRes.utils.IO_Util;

public class App extends Application {

	public static byte APP_MODE = 20;
	/** 0: no user selection, 1: one personal user, more: client list. */
	public static int MAX_USERS = 1;
	/** 0 means there is no quick test. */
	public static short quickTestID = 0;

	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Every start, including the Receiver's (boot, send alarm) and a scheduled SendActivity's in a
		// fresh process, needs the saved language, night times and module state.
		IO_Util.loadConfig(this);
	}

	/**
	 * The Application instance, for code without a Context. Null before onCreate.
	 */
	public static Context getContext() {
		return instance;
	}
}
