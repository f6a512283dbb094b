package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * Signs in to an existing account with e-mail address and password. On success NetworkUtility has
 * set the SID and Config.contactEmail and saved the config; the screen closes.
 */
public class SwitchAccountActivity extends AJAX_Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_account);
		setTitle(R.string.switch_account_title);
		((EditText) findViewById(R.id.et_email)).setText(Config.contactEmail);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		signIn(this, false);
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		onSignedIn(this, task, success);
	}

	/** Signs in with the form's e-mail address and password; register creates the account first. */
	static void signIn(AJAX_Activity act, boolean register)
	{
		String email = ((EditText) act.findViewById(R.id.et_email)).getText().toString().trim();
		String password = ((EditText) act.findViewById(R.id.et_password)).getText().toString();
		int error = 0;
		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			error = R.string.please_enter_valid_email;
		else if(password.isEmpty())
			error = R.string.password_missing;
		else if(Config.offline)
			error = R.string.not_when_offline;
		else if(!NetworkUtility.isOnline(act.getApplicationContext()))
			error = R.string.connect_to_internet;
		if(error != 0)
		{
			Toast.makeText(act.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			return;
		}
		new NetworkUtility(NetworkUtility.TASK_LOGIN).setDialog(PopupController.getProgressDialog(act))
				.execute(DataUtility.getDeviceID(act), email, password, register ? "1" : "0");
	}

	/** Closes the form after a successful sign-in; a failed one was already reported. */
	static void onSignedIn(Activity act, byte task, Boolean success)
	{
		if(task == NetworkUtility.TASK_LOGIN && success != null && success)
		{
			Toast.makeText(act.getApplicationContext(), act.getString(R.string.signed_in, Config.contactEmail), Toast.LENGTH_LONG).show();
			act.finish();
		}
	}
}
