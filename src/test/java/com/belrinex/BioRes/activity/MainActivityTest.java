/*
 * Checks MainActivity with a human user as current user. Unbooked modules keep their buttons but
 * route to a WebViewActivity page. The send-log menu item marks the log as anonymous until a
 * repetition job exists, and without a network the server-backed buttons are disabled. Each test
 * builds a fresh activity after setting the user and the online flag.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.IO_Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void user() {
		Config.offline = false;
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
	}

	@Test
	public void unpaidModuleOpensItsPage() {
		DataSingleton.get().SID = "session";
		// The window focus change is delivered as well, so state set when the window gains focus
		// is in place before the checks.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();

		// supported but not booked: the buttons are there, the batch test is not
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_musicTest).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_grouptest).getVisibility());
		assertTrue(main.findViewById(R.id.btn_orgonTest).isEnabled());

		main.findViewById(R.id.btn_orgonTest).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The page learns which button led to it through the task extra, which holds that button's
		// view ID.
		assertEquals(R.id.btn_orgonTest, web.getIntExtra("task", 0));
	}

	@Test
	public void sendLogShowsTheJobsOnceThereAreAny() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_send_log);
		Intent log = shadowOf(main).getNextStartedActivity();
		assertEquals(SendLogActivity.class.getName(), log.getComponent().getClassName());
		assertTrue(log.getBooleanExtra(SendLogActivity.EXTRA_ANONYMOUS, false));

		// Adds a one-time job for user 1 in BOX mode, and once it exists the menu item must start
		// the log screen with EXTRA_ANONYMOUS false.
		IO_Util.addJob(RepetitionJob.getNewOneTimeJob(1, new int[] { 0xFFFF0000 }, new int[0], new int[0], new Result[0], SendMode.BOX), 1, main);
		shadowOf(main).clickMenuItem(R.id.action_send_log);
		assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra(SendLogActivity.EXTRA_ANONYMOUS, true));
	}

	@Test
	public void withoutNetworkTheServerButtonsAreOff() {
		// Called before the activity is built, so the buttons are set up without a network.
		ServiceRule.noNetwork();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		assertFalse(main.findViewById(R.id.btn_orgonTest).isEnabled());
		assertFalse(main.findViewById(R.id.btn_musicTest).isEnabled());
	}
}
