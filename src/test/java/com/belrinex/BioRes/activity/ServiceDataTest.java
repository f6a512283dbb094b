package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ServiceDataTest {
	@Rule
	public final ServiceRule service = new ServiceRule();

	@Before
	public void signedIn() {
		Config.offline = false;
		DataSingleton.get().setDBs(null);
		DataSingleton.get().clearCheckList();
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		StartActivity.triggerLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
		idle();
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

		DataSingleton.get().setDBs(null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SelectUserActivity.class).setup();
		assertEquals(6, DataSingleton.get().getDBs().length);
		assertEquals(2, DataSingleton.get().getDBbyID(78986).getEntries().length());
	}

	@Test
	public void boughtDBsAreLoadedWhenTheMainScreenResumes() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(0, DataSingleton.get().getDBs().length);
		Const.dbListChanged = true; // the buy-DBs page closed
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
		assertTrue(shadowOf(news).getMessage().toString().contains("Neue Datenbank"));
		assertTrue(FS_Utility.fileGetCache("news.html", RuntimeEnvironment.getApplication()).contains("<i>Mineralstoffe</i>"));
	}

	@Test
	public void entriesOfADB() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(main)).execute("78986");
		idle();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SelectEntriesActivity.class.getName(), next.getComponent().getClassName());
		Result[] results = (Result[]) next.getSerializableExtra("results");
		assertEquals(2, results.length);
		assertEquals("Kraft", results[1].getTitle());
		assertEquals(78986, results[1].getDbID());
	}

	@Test
	public void detailsOfALoggedEntry() throws Exception {
		FS_Utility.filePutContentExternal("[{\"date\":1700000000000,\"comment_text\":\"\",\"comment_type\":1,\"tests\":[{\"time\":1700000000,"
				+ "\"DBs\":\"Organe\",\"db_IDs\":\"101\",\"v\":3,\"res\":[{\"db_id\":101,\"item_id\":1012,\"title\":\"Leber\"}]}]}]",
				"1_log.json", false, RuntimeEnvironment.getApplication());
		LogviewActivity log = Robolectric.buildActivity(LogviewActivity.class).setup().get();
		ListView tests = (ListView) log.findViewById(R.id.lv_d2_logTests);
		tests.performItemClick(null, 0, 0);
		((ViewGroup) log.findViewById(R.id.gl_d2_logResults)).getChildAt(0).performClick(); // the result row
		idle();

		// the checklist dialog of LogviewActivity.addToList: take the first list
		Dialog lists = ShadowDialog.getLatestDialog();
		findList(lists.getWindow().getDecorView()).performItemClick(null, 0, 0);
		Result added = DataSingleton.get().getCheckListItems((byte) 0)[0];
		assertEquals("Stoffwechsel", added.getSubtitle());
		assertEquals("Größte Drüse des Körpers.", added.getDescription());
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = findList(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}
}
