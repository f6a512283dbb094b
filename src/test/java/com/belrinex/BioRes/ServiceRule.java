package com.belrinex.BioRes;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import stub.ServiceStub;

/**
 * Starts the service stand-in (stubs/) on a free port of 127.0.0.1 with a data file, points
 * biores.service at it, and restores both afterwards. AsyncTasks run at once on the calling
 * thread, so a request's answer is handled at the next idle of the main looper.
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
	}

	public String getURL() {
		return stub.getURL();
	}
}
