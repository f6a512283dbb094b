package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;

import org.json.JSONException;

/**
 * Edits the names and the type of the user with the int extra "ID" (request 102 of
 * SelectUserActivity) and returns RESULT_OK once the users file has been saved.
 */
public class ChangeDataActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	private User[] users;
	private User user;
	private RadioGroup rgUserType;
	private EditText et_first, et_last;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_data);
		setTitle(R.string.change_data);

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
			Toast.makeText(getApplicationContext(), R.string.user_not_found, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		user = users[index];

		et_first = (EditText) findViewById(R.id.et_firstname);
		et_last = (EditText) findViewById(R.id.et_lastname);
		et_first.setText(user.getFirstname());
		et_last.setText(user.getLastname());

		rgUserType = (RadioGroup) findViewById(R.id.rg_userType);
		if(!Features.supportsUserTypes())
			rgUserType.setVisibility(View.GONE);
		else
		{
			// A user without a type must pick one here before saving.
			if(user.getType() != null)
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
			rgUserType.setOnCheckedChangeListener(this);
		}
		adjustNameFields(SelectUserActivity.getUserTypeFromForm(rgUserType));
		findViewById(R.id.btn_save).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		adjustNameFields(SelectUserActivity.getUserTypeFromForm(group));
	}

	/**
	 * Like the user form: groups, places and plants have one name only.
	 */
	private void adjustNameFields(User.Type type)
	{
		((TextView) findViewById(R.id.tv_firstname)).setText(type == User.Type.HUMAN ? R.string.formFirstName : R.string.formName);
		findViewById(R.id.tr_lastname).setVisibility(hasLastName(type) ? View.VISIBLE : View.GONE);
	}

	private static boolean hasLastName(User.Type type)
	{
		return type != User.Type.GROUP && type != User.Type.PLACE && type != User.Type.PLANT;
	}

	@Override
	public void onClick(View v)
	{
		Runnable save = new Runnable()
		{
			@Override
			public void run()
			{
				save();
			}
		};

		// The form's rules; the fields this screen does not edit are passed empty, so only the
		// type and name checks apply. An animal without last name is confirmed in a dialog that
		// runs save itself.
		EditText none = new EditText(this);
		if(DataUtility.checkUserProperties(this, save, et_first, et_last, none, none, none, null, rgUserType))
			save.run();
	}

	private void save()
	{
		User.Type type = SelectUserActivity.getUserTypeFromForm(rgUserType);
		user.setType(type);
		user.setFirstname(et_first.getText().toString().trim());
		user.setLastname(hasLastName(type) ? et_last.getText().toString().trim() : "");

		if(IO_Util.saveUsers(users, this))
		{
			setResult(RESULT_OK);
			finish();
		}
		else
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
	}
}
