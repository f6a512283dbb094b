package com.belrinex.BioRes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The client's error paths against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {
	@Rule
	public final ServiceRule service = new ServiceRule();
	private MainActivity main;

	@Before
	public void signedIn() {
		// Config is static and outlives a test, so online mode is set again before each one.
		Config.offline = false;
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// signIn idles the main looper, so the sign-in answer has been handled before any test
		// runs.
		service.signIn(main);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void errorsAreShownAndGiveNoResult() {
		// error envelope: its message is shown
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(main)).execute("1");
		// AsyncTasks run at once on this thread, so this idle handles the answer.
		idle();
		assertEquals("Datenbank 1 nicht gefunden.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// service out of reach
		System.setProperty("biores.service", "http://127.0.0.1:9/biores");
		// The property change stays inside this test, because ServiceRule.after restores the old
		// URL.
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(main)).execute("78986");
		idle();
		assertEquals(main.getString(com.belrinex.BioRes.R.string.connect_to_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
