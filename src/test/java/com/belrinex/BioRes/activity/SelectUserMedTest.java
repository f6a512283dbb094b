package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user selection under client management, and the iterations of a batch test. */
@RunWith(RobolectricTestRunner.class)
public class SelectUserMedTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final int maxUsers = App.MAX_USERS;
	private final User anna = new User(0, User.Type.HUMAN, "Anna", "Muster");

	@Before
	public void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		DataSingleton.get().currentUser = anna;
	}

	@After
	public void restore() {
		Modules.clientManagement.setState(false, true, false, 0);
		App.MAX_USERS = maxUsers;
		DataSingleton.get().currentBatch = -1;
	}

	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clientManagementSelectsOnItsOwnScreen() throws Exception {
		IO_Util.saveUsers(new User[] { anna, new User(1, User.Type.HUMAN, "Ben", "Muster") }, ctx);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_select_user);
		assertEquals(SelectUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Modules.clientManagement.setState(true, true, false, 0);
		Config.useIndividualCheckListNames = null;
		shadowOf(main).clickMenuItem(R.id.action_select_user);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SelectUserMed.class.getName(), next.getComponent().getClassName());
		SelectUserMed med = Robolectric.buildActivity(SelectUserMed.class, next).setup().get();
		ListView list = med.findViewById(R.id.lv_people);
		assertEquals(3, list.getCount()); // the test object and two clients
		// the checklist-name question is settled here too (SelectUserActivity skips it)
		for (int i = 0; i < 100 && Config.useIndividualCheckListNames == null; i++)
			Thread.sleep(20);
		assertEquals(Boolean.TRUE, Config.useIndividualCheckListNames);

		// client-management branches: humans get an address, the menu has no select-user item
		((RadioGroup) med.findViewById(R.id.rg_userType)).check(R.id.rb_human);
		assertEquals(View.VISIBLE, med.findViewById(R.id.tr_address).getVisibility());
		Menu menu = new PopupMenu(med, list).getMenu();
		med.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_select_user).isVisible());

		// delete (clients can be edited, so a choice comes first), then the list is refreshed
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 1);
		confirm(AlertDialog.BUTTON_NEGATIVE);
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list.getCount());
		assertEquals(1, IO_Util.readUsers(ctx).length);

		list.performItemClick(null, 1, 0);
		assertEquals(MainActivity.class.getName(), shadowOf(med).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, DataSingleton.get().currentUser.getID());
	}

	@Test
	public void batchTestRunsOneIterationPerDB() throws Exception {
		DataSingleton ds = DataSingleton.get();
		ds.batches = new BatchTest[] { new BatchTest(new JSONObject("{\"title\":\"Serie\",\"dbs\":[5,6]}")) };
		ds.currentBatch = 0;
		ds.currentGroup = new Group((short) -1, "Temp");
		ds.autoSubTests.add(7);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("testIndex", (short) 0));
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TestActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(101, next.requestCode);
		assertEquals(1, next.intent.getShortExtra("testIndex", (short) -1));

		main.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("testIndex", (short) 1));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(-1, ds.currentBatch);
		assertNull(ds.currentGroup);
		assertTrue(ds.autoSubTests.isEmpty());
	}
}
