package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;

import java.io.IOException;

import org.json.JSONException;

/**
 * Uses an existing account: stores its e-mail address as Config.contactEmail and logs in again.
 */
public class SwitchAccountActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_account);
		setTitle(R.string.d2_switch_account_title);
		((EditText) findViewById(R.id.et_d2_email)).setText(Config.contactEmail);
		findViewById(R.id.btn_d2_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(storeEmail(this, ((EditText) findViewById(R.id.et_d2_email)).getText().toString().trim()))
			finish();
	}

	/** Saves the address as Config.contactEmail and starts the login; false if it is invalid or can't be saved. */
	static boolean storeEmail(BaseActivity act, String email)
	{
		if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			Toast.makeText(act.getApplicationContext(), R.string.d2_invalid_email, Toast.LENGTH_SHORT).show();
			return false;
		}
		Config.contactEmail = email;
		try
		{
			IO_Util.saveConfig(act);
		}
		catch(JSONException | IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(act.getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_LONG).show();
			return false;
		}
		if(!Config.offline && NetworkUtility.isOnline(act.getApplicationContext()))
			StartActivity.triggerLogin(act);
		return true;
	}
}
