package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrinex.BioRes.R;

/**
 * Account screen with e-mail address and password. "mode" (byte) 1 creates a new account and signs
 * in to it; other values sign in to an existing account.
 */
public class LoginActivity extends AJAX_Activity implements View.OnClickListener
{
	private boolean register;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_account);

		register = getIntent().getByteExtra("mode", (byte) 0) == 1;
		int title = register ? R.string.register_title : R.string.login_title;
		setTitle(title);
		Button btn = (Button) findViewById(R.id.btn_login);
		btn.setText(title);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		SwitchAccountActivity.signIn(this, register);
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		SwitchAccountActivity.onSignedIn(this, task, success);
	}
}
