package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.util.Locale;

/**
 * Root of all screens: tracks the foreground activity, reads the test type, shows the rules and
 * holds the shared options menu. onCreate must not install the window decor, because subclasses
 * call requestWindowFeature after super.onCreate.
 */
public abstract class BaseActivity extends Activity
{
	/** Request code of RulesActivity; differs from every other request code and NetworkUtility task. */
	public static final int REQUEST_RULES = 120;

	private Runnable onRulesAccepted = null;

	/** Config.lang when this screen's texts were made. */
	private String lang;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The stored language is applied before any view is inflated.
		if (Config.lang != null && !Config.lang.isEmpty())
			applyLocale(Config.lang);
		lang = Config.lang;

		super.onCreate(savedInstanceState);
		FlowController.currentActivity = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		FlowController.currentActivity = this;
		// A language chosen on another screen remakes this one when it comes back.
		if (!TextUtils.equals(lang, Config.lang))
			recreate();
	}

	/**
	 * @return the "test_type" extra, or null when the intent has none
	 */
	public TestType getTestType()
	{
		return (TestType) getIntent().getSerializableExtra("test_type");
	}

	/**
	 * Only PARAMS tests are special; screens without a test type are not.
	 */
	public boolean isSpecialTest()
	{
		return getTestType() == TestType.PARAMS;
	}

	/**
	 * Switches the UI to newLang. The caller has already saved Config.lang. The flag has no
	 * effect yet.
	 */
	public void setLocale(String oldLang, String newLang, boolean flag)
	{
		applyLocale(newLang);
		recreate();
	}

	private void applyLocale(String lang)
	{
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);

		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		conf.setLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Shows the rules of the given type ("test", "send" or "sendExpl") and runs onAccepted when
	 * the user has confirmed them.
	 */
	public void showRules(Runnable onAccepted, String type)
	{
		onRulesAccepted = onAccepted;

		Intent intent = new Intent(getApplicationContext(), RulesActivity.class);
		intent.putExtra(RulesActivity.EXTRA_TYPE, type);
		startActivityForResult(intent, REQUEST_RULES);
	}

	/** Runs next after the send explanation, which is shown unless Config.skipSendExplanation. */
	public void afterSendExplanation(Runnable next)
	{
		if(Config.skipSendExplanation)
			next.run();
		else
			showRules(next, "sendExpl");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_RULES)
		{
			Runnable r = onRulesAccepted;
			onRulesAccepted = null;

			if (resultCode == RESULT_OK && r != null)
				r.run();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem buyDBs = menu.findItem(R.id.action_buy_dbs);
		if (buyDBs != null && !Features.hasBuyDBs())
			buyDBs.setVisible(false);

		// Settings stay hidden until an account with a contact email exists (as in WebViewActivity).
		MenuItem settings = menu.findItem(R.id.action_settings_menu);
		if (settings != null)
			settings.setVisible(!Config.contactEmail.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		if (id == R.id.action_buy_dbs || id == R.id.action_explanation || id == R.id.action_haftung
				|| id == R.id.action_imprint || id == R.id.action_privacy)
		{
			// WebViewActivity maps the item id to its page.
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.EXTRA_TASK, id);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.action_select_user)
		{
			Intent intent = new Intent(getApplicationContext(),
					Modules.clientManagement.isActivated() ? SelectUserMed.class : SelectUserActivity.class);
			intent.putExtra(SelectUserActivity.EXTRA_NO_NEWS, true);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.action_send_log)
		{
			// A user without jobs gets only the calendar: the job screen needs a job.
			User user = DataSingleton.get().currentUser;
			Intent intent = new Intent(getApplicationContext(), SendLogActivity.class);
			intent.putExtra(SendLogActivity.EXTRA_ANONYMOUS,
					user != null && !FS_Utility.fileExistsExternal(IO_Util.getJobFilename(user.getID()), this));
			startActivity(intent);
			return true;
		}
		else if (id == R.id.action_settings_menu)
		{
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
