package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrinex.BioRes.R;

/**
 * Account screen. "mode" (byte) 1 creates a new account; other values log in to an account.
 * The e-mail address is stored as Config.contactEmail before the login starts.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		byte mode = getIntent().getByteExtra("mode", (byte) 0);
		int title = mode == 1 ? R.string.d2_register_title : R.string.d2_login_title;
		setTitle(title);
		Button btn = (Button) findViewById(R.id.btn_d2_login);
		btn.setText(title);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(SwitchAccountActivity.storeEmail(this, ((EditText) findViewById(R.id.et_d2_email)).getText().toString().trim()))
			finish();
	}
}
