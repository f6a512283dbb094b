package com.belrinex.BioRes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.utils.Modules;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.function.BooleanSupplier;

import stub.ServiceStub;

/**
 * Starts the service stand-in (stubs/) on a free port of 127.0.0.1 with a data file, points
 * biores.service at it, and restores both afterwards, with every module unpaid again. AsyncTasks
 * run at once on the calling thread, so a request's answer is handled at the next idle of the main
 * looper. Its statics are the steps that tests with or without the stand-in share.
 */
public class ServiceRule extends ExternalResource {
	private final String dataFile;
	private ServiceStub stub;
	private String oldURL;

	/** With the stand-in's own data file, stubs/service-data.json. */
	public ServiceRule() {
		this("stubs/service-data.json");
	}

	public ServiceRule(String dataFile) {
		this.dataFile = dataFile;
	}

	@Override
	protected void before() throws Throwable {
		stub = ServiceStub.start(0, new File(dataFile));
		oldURL = System.getProperty("biores.service");
		System.setProperty("biores.service", stub.getURL());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		stub.stop();
		if (oldURL == null)
			System.clearProperty("biores.service");
		else
			System.setProperty("biores.service", oldURL);
		unpaid();
	}

	public String getURL() {
		return stub.getURL();
	}

	/** Signs in to the stand-in as MainActivity's retry-login item does, and handles the answer. */
	public void signIn(BaseActivity act) {
		StartActivity.triggerLogin(act);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Module state is static, so it outlives a test: every module unpaid, and the user limit that client management raises back to 1. */
	public static void unpaid() {
		for (Module m : Modules.getModules())
			if (m != null) m.setState(false, true, false, 0);
		App.MAX_USERS = 1;
	}

	public static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper's posted work until done holds, for at most tries times 20 ms (for work on real threads). */
	public static void await(int tries, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
