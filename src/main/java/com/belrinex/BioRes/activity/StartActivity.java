package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.IOException;

import org.json.JSONException;

/**
 * Entry screen (App has loaded the config): signs in and shows the intro with the legal texts. "Weiter"
 * (or Config.skipIntro) goes on to the user selection, which stays on top of this screen.
 */
public class StartActivity extends AJAX_Activity implements View.OnClickListener
{
	private static final int[] READ_BUTTONS = { R.id.btn_read_info, R.id.btn_read_haftung, R.id.btn_read_privacy,
			R.id.btn_read_dsgvo, R.id.btn_explanation, R.id.btn_haftung, R.id.btn_imprint };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		for (int id : READ_BUTTONS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.btn_start).setOnClickListener(this);

		// only on the first start, not after a recreation
		if (savedInstanceState == null)
		{
			if (!Config.offline && NetworkUtility.isOnline(getApplicationContext()))
				triggerLogin(this); // with skipIntro, onFinishedRequest goes on
			else if (Config.skipIntro)
				goOn();
		}
	}

	/**
	 * Starts the sign-in request. Does nothing when offline or without a connection.
	 */
	public static void triggerLogin(BaseActivity act)
	{
		if (Config.offline || !NetworkUtility.isOnline(act.getApplicationContext()))
			return;

		new NetworkUtility(NetworkUtility.TASK_LOGIN).setDialog(PopupController.getProgressDialog(act))
				.execute(DataUtility.getDeviceID(act), Config.contactEmail);
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		// The intro is skipped whether or not the sign-in worked.
		if (task == NetworkUtility.TASK_LOGIN && Config.skipIntro)
			goOn();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_start)
		{
			// later starts go on at once; the legal texts stay in the options menu
			Config.skipIntro = true;
			try
			{
				IO_Util.saveConfig(this);
			}
			catch (JSONException | IOException e)
			{
				DebugUtility.logException(e);
				Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
			}
			goOn();
		}
		else
		{
			// WebViewActivity maps the button id to its page.
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_TASK, v.getId());
			startActivity(intent);
		}
	}

	/** Opens the user selection; under client management the one for clients. */
	private void goOn()
	{
		Intent intent = new Intent(getApplicationContext(),
				Modules.clientManagement.isActivated() ? SelectUserMed.class : SelectUserActivity.class);
		startActivity(intent);
	}
}
