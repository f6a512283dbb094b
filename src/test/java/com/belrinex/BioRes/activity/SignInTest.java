/*
 * Tests the sign-in paths against ServiceRule. StartActivity signs in unpaid on launch and takes
 * module states, credits, batches and options from the answer, then saves them for offline starts.
 * LoginActivity, started with mode 1, signs in a new account and keeps its email in Config and in
 * the saved config. A MainActivity started without DBs offers a retry entry in its menu that signs
 * in again. The setup clears the session and the Config fields these paths set.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule
	public final ServiceRule service = new ServiceRule();

	@Before
	public void signedOut() {
		DataSingleton.get().SID = "";
		Config.offline = false;
		Config.skipIntro = false;
		Config.contactEmail = "";
	}

	@Test
	public void startSignsInUnpaid() throws Exception {
		// The module starts out booked and credit-based, so the assertions below can only pass if
		// the sign-in answer resets it.
		Modules.music.setState(true, true, true, 0); // booked before: the answer takes it back
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		assertFalse(DataSingleton.get().SID.isEmpty());
		assertEquals(0, DataSingleton.get().userCredits);
		// getModules can hold null slots, which are skipped; every other module must come back
		// unbooked, supported and not credit-based.
		for (Module m : Modules.getModules())
			if (m != null)
				assertTrue(!m.isActivated() && m.isSupported() && !m.useCredits());
		assertEquals("Grundtest", DataSingleton.get().batches[0].toString());
		assertEquals(2, Modules.sendMore.options.size());
		assertEquals(120000, DataSingleton.get().getInterruptionByDuration(3600)[2]);
		// saved for offline starts
		JSONObject conf = new JSONObject(FS_Utility.fileGetContent("config", start, false));
		assertFalse(conf.getJSONObject("modules").getJSONObject("12").getBoolean("activated"));
	}

	@Test
	public void newAccountSignsIn() throws Exception {
		Intent intent = new Intent().putExtra("mode", (byte) 1);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.et_email)).setText("neu@example.org");
		((EditText) login.findViewById(R.id.et_password)).setText("geheim");
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A successful sign-in closes the login screen and stores the session.
		assertTrue(login.isFinishing());
		assertFalse(DataSingleton.get().SID.isEmpty());
		assertEquals("neu@example.org", Config.contactEmail);
		// The address is also written to the saved config, not only held in memory.
		assertEquals("neu@example.org", new JSONObject(FS_Utility.fileGetContent("config", login, false)).getString("contactEmail"));
	}

	@Test
	public void retryLoginFromMenu() {
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		// An empty DB list is the state in which the retry entry is offered.
		DataSingleton.get().setDBs(null); // a start without network and cached DBs
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		Menu menu = new RoboMenu(ctl.get());
		ctl.get().onCreateOptionsMenu(menu);
		// The menu is checked after a focus change, the point at which this test expects the
		// entry's visibility to be brought up to date.
		ctl.windowFocusChanged(true);
		assertTrue(menu.findItem(R.id.action_retry_login).isVisible());

		shadowOf(ctl.get()).clickMenuItem(R.id.action_retry_login);
		shadowOf(Looper.getMainLooper()).idle();
		// The retry creates a session and loads the DBs, so after the next focus change the entry
		// is hidden again.
		assertFalse(DataSingleton.get().SID.isEmpty());
		assertTrue(DataSingleton.get().getDBs().length > 0);
		ctl.windowFocusChanged(true);
		assertFalse(menu.findItem(R.id.action_retry_login).isVisible());
	}
}
