package com.belrinex.BioRes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

/** The client's error paths against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilityTest {
	@Rule
	public final ServiceRule service = new ServiceRule();
	private MainActivity main;

	@Before
	public void signedIn() {
		Config.offline = false;
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		service.signIn(main);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void errorsAreShownAndGiveNoResult() {
		// error envelope: its message is shown
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(main)).execute("1");
		idle();
		assertEquals("Datenbank 1 nicht gefunden.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// service out of reach
		System.setProperty("biores.service", "http://127.0.0.1:9/biores");
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(main)).execute("78986");
		idle();
		assertEquals(main.getString(com.belrinex.BioRes.R.string.connect_to_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void refusedSendPermissionOpensItsPage() throws Exception {
		Result item = new Result(101, 1011, "Herz", "", "", "", "", "", "", true, false, "", null, null, "", "", null, new Date());
		FlowController.checkSendPermission(new Result[] { item }, false, main);
		idle();

		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra(WebViewActivity.EXTRA_URL);
		assertTrue(url.startsWith(service.getURL() + "/permission/"));
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			assertTrue(s.next().contains("window.close()"));
		}
	}
}
