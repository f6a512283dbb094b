package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Target of the action_settings_menu item: the language, the offline mode (a module), the export of
 * the users (a module) and buying DBs. Opening it starts nothing.
 */
public class SettingsActivity extends AbstractActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.action_settings_menu);

		// FlowController.languageSelectedListener reads the language code from the item view's tag.
		final String[] codes = getResources().getStringArray(R.array.language_codes);
		ArrayAdapter<String> languages = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.languages))
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				view.setTag(codes[position]);
				return view;
			}
		};
		languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.sp_language);
		spinner.setAdapter(languages);
		// Selecting the current language before the listener is set keeps the first layout from
		// reporting it as a change.
		spinner.setSelection(Math.max(0, Arrays.asList(codes).indexOf(Config.getLang())), false);
		spinner.setOnItemSelectedListener(FlowController.languageSelectedListener);

		CompoundButton offline = (CompoundButton) findViewById(R.id.sw_offline);
		offline.setChecked(Config.offline);
		if(Modules.offlineMode.isActivated())
			offline.setOnClickListener(this);
		else
			offline.setVisibility(View.GONE);

		// Only the app modes whose module list holds the export offer it.
		if(Arrays.asList(Modules.getModules()).contains(Modules.userExport))
			findViewById(R.id.btn_user_export).setOnClickListener(this);
		else
			findViewById(R.id.btn_user_export).setVisibility(View.GONE);

		if(Features.hasBuyDBs())
			findViewById(R.id.btn_buyDBs).setOnClickListener(this);
		else
			findViewById(R.id.btn_buyDBs).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.sw_offline)
		{
			// saved for the next start, which then signs in no more and tests from the cached DBs
			Config.offline = ((CompoundButton) v).isChecked();
			try
			{
				IO_Util.saveConfig(this);
			}
			catch(JSONException | IOException e)
			{
				DebugUtility.logException(e);
				Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId() == R.id.btn_user_export && Modules.userExport.isActivated())
		{
			int message = R.string.error_while_saving;
			try
			{
				// null: there are no users to export
				Boolean written = FS_Utility.exportUserData(this);
				if(written == null)
					message = R.string.empty_list;
				else if(written)
					message = R.string.user_export_done;
			}
			catch(IOException e) // also OutOfStorageException
			{
				DebugUtility.logException(e);
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
		else
		{
			// the module's page for an unpaid export; the buy page or the registration prompt for
			// btn_buyDBs
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_TASK, v.getId());
			startActivity(intent);
		}
	}
}
