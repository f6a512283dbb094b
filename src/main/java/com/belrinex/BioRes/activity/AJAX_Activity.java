package com.belrinex.BioRes.activity;

/**
 * Base of the screens that start NetworkUtility requests. NetworkUtility hands every finished
 * request to the foreground AJAX_Activity on the UI thread.
 */
public abstract class AJAX_Activity extends AbstractActivity
{
	/**
	 * @param task    the NetworkUtility task number
	 * @param success true on success, false for a negative answer, null when the request failed
	 *                and the error has already been shown
	 * @param data    the task's result, or null
	 */
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
	}

	/** True for the screen that downloads the DB list itself. */
	boolean _isDBDownloader()
	{
		return false;
	}

	/** True for the screen that shows the test log. */
	boolean _isTestLogViewer()
	{
		return false;
	}
}
