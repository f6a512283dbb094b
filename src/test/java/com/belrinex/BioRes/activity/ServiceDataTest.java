/*
 * Checks the data the service delivers once a user is signed in. This covers the DB list that
 * SelectUserActivity loads, caches as files and reads back without network, the reload
 * MainActivity does on resume when Const.dbListChanged is set, and the news dialog with its cached
 * HTML. The setup signs in through ServiceRule from a MainActivity and then clears the DB list, so
 * each test loads it itself.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceDataTest {
	@Rule
	public final ServiceRule service = new ServiceRule();

	@Before
	public void signedIn() {
		// Online, so that the sign-in and the loads below go to the service.
		Config.offline = false;
		DataSingleton.get().setDBs(null);
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		service.signIn(Robolectric.buildActivity(MainActivity.class).setup().get());
		DataSingleton.get().setDBs(null); // loaded with the sign-in; each test loads them its own way
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dbListIsLoadedCachedAndReadOffline() {
		Robolectric.buildActivity(SelectUserActivity.class).setup();
		assertEquals(6, DataSingleton.get().getDBs().length);
		assertEquals("Lichttest", DataSingleton.get().getDBbyID(8885).getTitle());
		File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
		assertTrue(new File(cacheDir, "DB_78986.json").exists());

		// Clearing the list in memory leaves the cache files as the only source for the second
		// load.
		DataSingleton.get().setDBs(null);
		ServiceRule.noNetwork();
		Robolectric.buildActivity(SelectUserActivity.class).setup();
		assertEquals(6, DataSingleton.get().getDBs().length);
		assertEquals(2, DataSingleton.get().getDBbyID(78986).getEntries().length());
	}

	@Test
	public void boughtDBsAreLoadedWhenTheMainScreenResumes() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Built on its own, the main screen does not load the DBs.
		assertEquals(0, DataSingleton.get().getDBs().length);
		Const.dbListChanged = true; // the buy-DBs page closed
		// The flag makes the resume reload the list; the reload clears the flag, so a later resume
		// does not load again.
		main.pause().resume();
		idle();
		assertEquals(6, DataSingleton.get().getDBs().length);
		assertFalse(Const.dbListChanged);
	}

	@Test
	public void newsAreShown() throws Exception {
		Robolectric.buildActivity(SelectUserActivity.class).setup();
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(news.isShowing());
		// Checks that the message shows the news text the service returns.
		assertTrue(shadowOf(news).getMessage().toString().contains("Neue Datenbank"));
		// The news is also kept as news.html in the cache, with its markup.
		assertTrue(FS_Utility.fileGetCache("news.html", RuntimeEnvironment.getApplication()).contains("<i>Mineralstoffe</i>"));
	}
}
