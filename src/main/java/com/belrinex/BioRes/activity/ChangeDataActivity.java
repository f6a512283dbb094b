package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;

import org.json.JSONException;

/**
 * Edits the user with the int extra "ID" (currently its type) and returns RESULT_OK once the
 * users file has been saved.
 */
public class ChangeDataActivity extends BaseActivity implements View.OnClickListener
{
	private User[] users;
	private User user;
	private RadioGroup rgUserType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_data);
		setTitle(R.string.d2_change_data);

		int id = getIntent().getIntExtra("ID", -1);
		try
		{
			users = IO_Util.readUsers(this);
		}
		catch(IOException | JSONException e)
		{
			DebugUtility.logException(e);
		}
		short index = users == null ? -1 : IO_Util.getUserIndexByID(id, users);
		if(index < 0)
		{
			Toast.makeText(getApplicationContext(), R.string.d2_user_not_found, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		user = users[index];

		((TextView) findViewById(R.id.tv_d2_userName)).setText(user.getFullName());
		rgUserType = (RadioGroup) findViewById(R.id.rg_userType);
		if(!Features.supportsUserTypes())
			rgUserType.setVisibility(View.GONE);
		else if(user.getType() != null)
		{
			switch(user.getType())
			{
				case HUMAN: rgUserType.check(R.id.rb_human); break;
				case ANIMAL: rgUserType.check(R.id.rb_animal); break;
				case PLANT: rgUserType.check(R.id.rb_plant); break;
				case PLACE: rgUserType.check(R.id.rb_place); break;
				case GROUP: rgUserType.check(R.id.rb_group); break;
				default: break;
			}
		}
		findViewById(R.id.btn_d2_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		User.Type type = SelectUserActivity.getUserTypeFromForm(rgUserType);
		if(type != null)
			user.setType(type);
		if(IO_Util.saveUsers(users, this))
		{
			setResult(RESULT_OK);
			finish();
		}
		else
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
	}
}
