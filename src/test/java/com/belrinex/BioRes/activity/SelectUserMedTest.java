/*
 * Robolectric tests for the user-selection screen that the main menu opens. With client management
 * off, the menu item opens SelectUserActivity; with it on, it opens SelectUserMed. The test saves
 * two users to storage and then works the screen: the list, the user-type radio group, the options
 * menu and the delete dialogs. After each step it checks both the list and the stored users.
 * Before each test the network is cut and Anna becomes the current user, and after it
 * ServiceRule.unpaid() is called.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user selection under client management. */
@RunWith(RobolectricTestRunner.class)
public class SelectUserMedTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final User anna = new User(0, User.Type.HUMAN, "Anna", "Muster");

	@Before
	public void noNetwork() {
		ServiceRule.noNetwork();
		DataSingleton.get().currentUser = anna;
	}

	@After
	public void restore() {
		ServiceRule.unpaid();
	}

	/**
	 * Clicks one button of the newest alert dialog and then drains the paused main looper, so
	 * anything the click posts has run before the next step or assertion.
	 */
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

		// Client management is switched on, so the same menu item now leads elsewhere. The
		// checklist-name setting is set to null so that the test can see SelectUserMed decide it.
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
		// The loop above polls up to 100 times at 20 ms, about two seconds, because the setting
		// may only be written after setup returns. It must end as TRUE, not stay null.
		assertEquals(Boolean.TRUE, Config.useIndividualCheckListNames);

		// client-management branches: humans get an address, the menu has no select-user item
		((RadioGroup) med.findViewById(R.id.rg_userType)).check(R.id.rb_human);
		assertEquals(View.VISIBLE, med.findViewById(R.id.tr_address).getVisibility());
		// The PopupMenu only supplies an empty Menu to pass to onCreateOptionsMenu, so the item's
		// visibility can be read without an action bar.
		Menu menu = new PopupMenu(med, list).getMenu();
		med.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_select_user).isVisible());

		// delete (clients can be edited, so a choice comes first), then the list is refreshed
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 1);
		// The long press on position 2, the last of the three rows, first offers a choice; its
		// negative button takes the delete path, and the positive button of the next dialog
		// confirms.
		confirm(AlertDialog.BUTTON_NEGATIVE);
		confirm(AlertDialog.BUTTON_POSITIVE);
		// Three rows become two, and storage keeps one of the two saved users.
		assertEquals(2, list.getCount());
		assertEquals(1, IO_Util.readUsers(ctx).length);

		// Position 1 is now the remaining client with ID 0. Clicking it returns to MainActivity
		// with that user made current.
		list.performItemClick(null, 1, 0);
		assertEquals(MainActivity.class.getName(), shadowOf(med).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, DataSingleton.get().currentUser.getID());
	}
}
