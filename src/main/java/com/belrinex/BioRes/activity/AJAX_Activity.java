package com.belrinex.BioRes.activity;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * Base of the screens that start NetworkUtility requests. NetworkUtility hands every finished
 * request to the activity that owns its progress dialog, on the UI thread.
 */
public abstract class AJAX_Activity extends AbstractActivity
{
	/** After DBs were bought (the buy-DBs page closed), the DB list is loaded again. */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (Const.dbListChanged && NetworkUtility.isOnline(getApplicationContext()) && !Config.offline
				&& !DataSingleton.get().SID.isEmpty())
		{
			Const.dbListChanged = false;
			new NetworkUtility((byte) 2).setDialog(PopupController.getProgressDialog(this)).execute();
		}
	}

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
