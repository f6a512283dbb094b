/*
 * Tests the settings screen reached from the main menu. The menu entry shows only once a contact
 * email is set, a language chosen in the spinner is saved in Config.lang and used by the screens
 * opened afterwards, and the user export either writes users.json or, when the module is not
 * booked, opens WebViewActivity for that module. Every test runs without network, and restore puts
 * back the Config fields, the default Locale and the userExport module that tests change.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The options menu's settings screen: language, offline mode, user export, buying DBs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Read when the test instance is built, before any test changes the language, so that restore
	 * can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void noNetwork() {
		ServiceRule.noNetwork();
		DataSingleton.get().currentUser = new User(0, User.Type.HUMAN, "Anna", "Muster");
	}

	@After
	public void restore() {
		Config.contactEmail = "";
		Config.lang = null;
		Config.offline = false;
		Locale.setDefault(locale);
		Modules.userExport.setState(false, true, false, 0);
	}

	/**
	 * Asserts that the next started activity is WebViewActivity and returns the entry name of its
	 * EXTRA_TASK id. A missing extra gives 0, which is no valid resource id, so the lookup fails
	 * the test.
	 */
	private static String startedTask(SettingsActivity settings) {
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		return settings.getResources().getResourceEntryName(next.getIntExtra(WebViewActivity.EXTRA_TASK, 0));
	}

	@Test
	public void settingsAreInTheMenuOnceRegistered() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A PopupMenu supplies a real Menu that the activity's own menu callbacks can fill.
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// Hidden while Config.contactEmail is empty, as restore leaves it.
		assertFalse(menu.findItem(R.id.action_settings_menu).isVisible());

		// Any registered address makes the next prepare show the entry.
		Config.contactEmail = "anna@example.org";
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_settings_menu).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_settings_menu);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		// opening it starts nothing and keeps the language
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		// After idling, a freshly opened settings screen must have started no activity and left
		// Config.lang unset.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertNull(Config.lang);
	}

	/** Chooses the language at position in the settings; the main screen opened then shows its checklist button's text. */
	private static String chooseLanguage(int position) {
		// The assertion makes sure that the selection goes through the shared FlowController
		// listener. setSelection with false skips the animation, and the idle lets that listener
		// run before a new MainActivity reads its button text.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner spinner = settings.findViewById(R.id.sp_language);
		assertEquals(FlowController.languageSelectedListener, spinner.getOnItemSelectedListener());
		spinner.setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		return ((Button) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_sendCheckList)).getText().toString();
	}

	/**
	 * The device starts in German through the "de" qualifier. Choosing position 1 must switch to
	 * English both a new main screen and one stopped before the choice, and choosing position 0
	 * must switch back and persist "de".
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "de")
	public void languageIsSavedAndApplied() throws Exception {
		// Opened and stopped before the language changes, then restarted below, to show that a
		// screen already open also picks up the new language.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		assertEquals("Send checklist", chooseLanguage(1)); // Englisch
		main.restart().resume(); // back to the main screen opened before
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Send checklist", ((Button) main.get().findViewById(R.id.btn_sendCheckList)).getText().toString());
		Config.offline = true; // the English offline page names the switch as the settings show it
		WebView web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra(WebViewActivity.EXTRA_TASK, R.id.action_privacy)).setup().get().findViewById(R.id.tv_web);
		// The loaded URL points into the assets, so removing the asset prefix gives the path to
		// open. The page must name the offline switch with the same quoted string the settings
		// show.
		try (InputStream page = ctx.getAssets().open(shadowOf(web).getLastLoadedUrl().replace("file:///android_asset/", ""))) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("\"" + main.get().getString(R.string.offline_mode) + "\""));
		}
		assertEquals("en", Config.lang);
		assertEquals("Checkliste senden", chooseLanguage(0)); // Deutsch
		// A settings screen opened now must run with a German configuration.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("de", Config.lang);
		assertEquals("de", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
		// Clearing the value in memory and loading the config file shows that "de" was saved, not
		// just held in Config.
		Config.lang = null;
		IO_Util.loadConfig(ctx);
		assertEquals("de", Config.lang);
	}

	@Test
	public void paidUserExportWritesTheUsers() throws Exception {
		Modules.userExport.setState(true, true, false, 0);
		// Saved first, so that the export has a user to write.
		IO_Util.saveUsers(new User[] { DataSingleton.get().currentUser }, ctx);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_user_export).performClick();
		assertEquals(settings.getString(R.string.user_export_done), ShadowToast.getTextOfLatestToast());
		assertTrue(FS_Utility.fileGetContentExternal("users.json", ctx).contains("Anna"));
	}

	@Test
	public void unpaidUserExportOpensTheModulePage() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_user_export).performClick();
		assertEquals("btn_user_export", startedTask(settings));
	}
}
