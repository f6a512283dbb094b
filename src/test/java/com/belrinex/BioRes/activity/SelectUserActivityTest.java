/*
 * Tests SelectUserActivity under a German locale. It covers creating users of each type from the
 * form, showing birthdays, selecting users or the test object from the list, typing untyped users,
 * editing and deleting users with their files, refusing incomplete input, and the batch checklist
 * info and send paths. Each test starts without a network and without a current user. The open
 * helper saves the users first and waits for the list adapter, and the @After method resets the
 * session ID and skipSendRules.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/** User selection: creating, selecting, editing and deleting users, and the batch jobs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "de-rDE")
public class SelectUserActivityTest {
	@Rule
	public final ServiceRule service = new ServiceRule();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The active network info is captured when the instance is built, before noNetwork clears it,
	 * so the send test can put it back.
	 */
	private final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final NetworkInfo network = cm.getActiveNetworkInfo();
	private final User anna = new User(0, User.Type.HUMAN, "Anna", "Muster");
	private final User ben = new User(1, User.Type.HUMAN, "Ben", "Muster");

	@Before
	public void noNetwork() {
		shadowOf(cm).setActiveNetworkInfo(null);
		// MAX_USERS is a static limit, and 10 leaves room for the four users the creation test
		// adds.
		App.MAX_USERS = 10;
		DataSingleton.get().currentUser = null;
	}

	@After
	public void restore() {
		DataSingleton.get().SID = "";
		Config.skipSendRules = false;
	}

	/**
	 * With no users given nothing is saved, so stored() can still return null as in the refusal
	 * test.
	 */
	private SelectUserActivity open(User... users) throws InterruptedException {
		if(users.length > 0)
			IO_Util.saveUsers(users, ctx);
		Intent intent = new Intent(ctx, SelectUserActivity.class).putExtra(SelectUserActivity.EXTRA_NO_NEWS, true);
		SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, intent).setup().get();
		// the list gets its adapter once the filter thread is done
		ListView list = select.findViewById(R.id.lv_people);
		// Waits through ServiceRule.await with a limit of 100 until the adapter is set, because
		// clicks before that would meet an empty list.
		ServiceRule.await(100, () -> list.getAdapter() != null);
		return select;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Pops the next started activity and returns its class name or null, so each call consumes one
	 * intent and a second call sees the one after it.
	 */
	private static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Presses the positive button of the newest alert and runs the main looper, so work posted by
	 * that button is done before the next assertion.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private User[] stored() throws Exception {
		return IO_Util.readUsers(ctx);
	}

	@Test
	public void createsAUserOfEachType() throws Exception {
		SelectUserActivity select = open();
		// The birthday text uses the activity's own date format, so the form can parse it under
		// the de-DE qualifiers.
		String birthday = android.text.format.DateFormat.getDateFormat(select).format(new Date(0));

		// human: both names, date and time of birth in the preselected zone
		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_human);
		type(select, R.id.et_firstname, "Anna");
		type(select, R.id.et_lastname, "Muster");
		type(select, R.id.et_birthday, birthday);
		type(select, R.id.et_birthtime, "10:30");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(MainActivity.class.getName(), started(select));
		assertEquals("Anna Muster", DataSingleton.get().currentUser.getFullName());
		assertNotNull(DataSingleton.get().currentUser.getTZ_ID());

		// animal without last name: created after the confirmation
		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_animal);
		type(select, R.id.et_firstname, "Bello");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertNull(started(select));
		confirm();
		assertEquals(MainActivity.class.getName(), started(select));

		// group: the address is its contact address
		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_group);
		type(select, R.id.et_firstname, "Chor");
		type(select, R.id.et_address, "Hauptstraße");
		// No started check follows here or for the place; only the stored list below shows that
		// the group and the place were saved.
		select.findViewById(R.id.btn_newPerson).performClick();

		// place: with coordinates
		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_place);
		type(select, R.id.et_firstname, "Garten");
		type(select, R.id.et_lat, "48.5");
		type(select, R.id.et_long, "9.25");
		select.findViewById(R.id.btn_newPerson).performClick();

		User[] users = stored();
		assertEquals(4, users.length);
		User.Type[] types = { User.Type.HUMAN, User.Type.ANIMAL, User.Type.GROUP, User.Type.PLACE };
		// IDs must run from 0 to 3 in creation order, each with the type chosen for it.
		for(int i = 0; i < 4; i++) {
			assertEquals(i, users[i].getID());
			assertEquals(types[i], users[i].getType());
		}
		assertEquals("Hauptstraße", users[2].toJSON().getString("contact_street"));
		assertEquals("", users[2].toJSON().getString("street"));
		assertEquals(48.5, users[3].toJSON().getDouble("lat"), 0.001);
		assertEquals(users[3].getID(), DataSingleton.get().currentUser.getID());
	}

	@Test
	public void aBirthdayWithoutTimeIsShownAsADate() throws Exception {
		long newYear2000 = 946684800000L, newYear1960 = -315619200000L; // midnight UTC
		User utc = new User(0, User.Type.HUMAN, "Anna", "Muster", newYear2000, "", "", "UTC", "", "", "", "", 0L);
		// Each birth time lies at midnight in its own zone: the UTC one as is, and the New York
		// ones five hours later, at 5 × 3600000 ms.
		User west = new User(1, User.Type.HUMAN, "Ben", "Muster", newYear2000 + 5 * 3600000L, "", "", "America/New_York", "", "", "", "", 0L);
		User older = new User(2, User.Type.HUMAN, "Carl", "Muster", newYear1960 + 5 * 3600000L, "", "", "America/New_York", "", "", "", "", 0L);
		SelectUserActivity select = open(utc, west, older);
		ListView list = select.findViewById(R.id.lv_people);
		// Rows 1 to 3 follow the test object in row 0, and none of their birthday texts may
		// contain " -- ".
		for (int row = 1; row <= 3; row++) {
			View item = list.getAdapter().getView(row, null, list);
			assertFalse(((TextView) item.findViewById(R.id.tv_birthday)).getText().toString().contains(" -- "));
		}
	}

	@Test
	public void selectingAUserOpensTheMainScreen() throws Exception {
		SelectUserActivity select = open(anna, ben);
		ListView list = select.findViewById(R.id.lv_people);
		list.performItemClick(null, 2, list.getItemIdAtPosition(2)); // row 0 is the test object
		assertEquals(MainActivity.class.getName(), started(select));
		assertEquals(ben.getID(), DataSingleton.get().currentUser.getID());
	}

	@Test
	public void testObjectIsSelectedFromTheListHeader() throws Exception {
		SelectUserActivity select = open(anna);
		ListView list = select.findViewById(R.id.lv_people);
		// Position 0 with ID -1 is the header row, and selecting it makes a user with ID -1 and
		// type OBJECT current.
		list.performItemClick(null, 0, -1);
		assertEquals(MainActivity.class.getName(), started(select));
		assertEquals(-1, DataSingleton.get().currentUser.getID());
		assertEquals(User.Type.OBJECT, DataSingleton.get().currentUser.getType());
	}

	@Test
	public void userWithoutTypePicksOneInThePopup() throws Exception {
		// The second user has a null type, so a click on it opens a type popup instead of the main
		// screen.
		SelectUserActivity select = open(anna, new User(1, null, "Alt", "Profil"));
		ListView list = select.findViewById(R.id.lv_people);
		list.performItemClick(null, 2, 1);
		assertNull(started(select));

		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		ListView types = (ListView) content.getChildAt(content.getChildCount() - 1);
		types.performItemClick(null, 0, -1); // the hint: the popup stays open
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(started(select));
		types.performItemClick(null, 3, 3); // human, group, animal: row 0 is the hint
		assertEquals(MainActivity.class.getName(), started(select));
		assertEquals(User.Type.ANIMAL, stored()[1].getType());
	}

	@Test
	public void editedUserIsSavedAndReloaded() throws Exception {
		// With powerPack active, the long click and confirm() lead to editing; without it, as in
		// the delete test, the same steps delete the user.
		Modules.powerPack.setState(true, true, false, 0); // users can be edited
		SelectUserActivity select = open(anna, ben);
		ListView list = select.findViewById(R.id.lv_people);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 1);
		confirm();

		// Started for a result, with the user's ID 1 in the ID extra.
		Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(ChangeDataActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("ID", -1));
		ChangeDataActivity change = Robolectric.buildActivity(ChangeDataActivity.class, edit).setup().get();
		assertEquals("Ben", ((EditText) change.findViewById(R.id.et_firstname)).getText().toString());
		((RadioGroup) change.findViewById(R.id.rg_userType)).check(R.id.rb_group);
		type(change, R.id.et_firstname, "Bienen AG");
		change.findViewById(R.id.btn_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertTrue(change.isFinishing());

		// Delivering RESULT_OK back to the list screen makes it reload, so row 2 shows the new
		// name.
		shadowOf(select).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("Bienen AG", ((User) list.getItemAtPosition(2)).getFullName());
		assertEquals(User.Type.GROUP, stored()[1].getType());
	}

	@Test
	public void deletedUserLosesHisFiles() throws Exception {
		// Creates per-user data for user 1: a checklist, a log, a history folder named by the ID
		// and the PDF folder. These and the sound folder must all be absent after the delete.
		IO_Util.saveCheckList(1, (byte) 1, new Result[0], ctx);
		FS_Utility.filePutContentExternal("[]", IO_Util.generateLogFilename(1), false, ctx);
		File history = new File(FS_Utility.getExternalDir(ctx), "1");
		assertTrue(new File(history, "x").mkdirs());
		File pdfs = IO_Util.getPDFDir(1, ctx);
		assertTrue(pdfs.mkdirs());
		File sounds = FS_Utility.getSoundDir(ctx, 1);

		SelectUserActivity select = open(anna, ben);
		ListView list = select.findViewById(R.id.lv_people);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 1);
		confirm();

		assertEquals(1, stored().length);
		assertEquals(0, stored()[0].getID());
		assertFalse(new File(ctx.getFilesDir(), "checklist_1_1").exists());
		assertFalse(FS_Utility.fileExistsExternal(IO_Util.generateLogFilename(1), ctx));
		assertFalse(history.exists());
		assertFalse(pdfs.exists());
		assertFalse(sounds.exists());
	}

	@Test
	public void lastUserCannotBeDeleted() throws Exception {
		SelectUserActivity select = open(anna);
		ListView list = select.findViewById(R.id.lv_people);
		// With one user, the long click on row 1 shows error_last_user and deletes nothing.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals(select.getString(R.string.error_last_user), ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored().length);
	}

	@Test
	public void formRefusesIncompleteUsers() throws Exception {
		// Each click below fixes the last error and meets the next one, in this order: type, last
		// name, e-mail, birth time without birthday, then an unparsable latitude.
		SelectUserActivity select = open();
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(select.getString(R.string.please_select_type), ShadowToast.getTextOfLatestToast());

		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_human);
		type(select, R.id.et_firstname, "Anna");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(select.getString(R.string.please_enter_lastname), ShadowToast.getTextOfLatestToast());

		type(select, R.id.et_lastname, "Muster");
		type(select, R.id.et_email, "anna@");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(select.getString(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());

		type(select, R.id.et_email, "");
		type(select, R.id.et_birthtime, "10:30");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(select.getString(R.string.error_birthtime), ShadowToast.getTextOfLatestToast());

		type(select, R.id.et_birthtime, "");
		((RadioGroup) select.findViewById(R.id.rg_userType)).check(R.id.rb_place);
		type(select, R.id.et_lat, "-");
		select.findViewById(R.id.btn_newPerson).performClick();
		assertEquals(select.getString(R.string.error_number_conversion), ShadowToast.getTextOfLatestToast());
		assertNull(stored());
		assertNull(started(select));
	}

	@Test
	public void newUserIdFollowsTheHighest() {
		// An empty array gives 0; otherwise the result is the highest ID plus one, here 3 + 1 = 4,
		// whatever the order.
		assertEquals(0, SelectUserActivity.getNewUserID(new User[0]));
		assertEquals(4, SelectUserActivity.getNewUserID(new User[] { anna, new User(3, User.Type.HUMAN, "C", "D"), ben }));
	}

	/**
	 * Gives the user a batch checklist: one item in checklist 2 and send metadata with 600 and
	 * GRID, where 600 shows as 10 min in the info text. The current user is set only while adding
	 * and is reset to null afterwards.
	 */
	private void batchList(User user) throws Exception {
		DataSingleton.get().currentUser = user;
		DataSingleton.get().addToCheckList((byte) 2, new Result[] { new Result(5, 1, "Eintrag", "", "", "", "", "", "", true,
				false, "", null, null, "", "", null, new Date()) });
		IO_Util.updateCheckListMeta(user.getID(), (byte) 2, ctx, 0, new SendConfig(600, (byte) 0, (byte) 1, false, SendMode.GRID, 0));
		DataSingleton.get().currentUser = null;
	}

	@Test
	public void batchInfoListsTheUsersWithABatchList() throws Exception {
		Modules.powerPack.setState(true, true, false, 0); // batch send
		batchList(ben);
		SelectUserActivity select = open(anna, ben);
		select.findViewById(R.id.btn_info).performClick();
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Only the second user has a batch list, so the info holds one line with that interval and
		// send mode.
		assertEquals("Ben Muster: 10 min, " + select.getString(R.string.grid) + "\n", info);
	}

	@Test
	public void batchSendStopsAtTheRefusedSendPermission() throws Exception {
		Modules.powerPack.setState(true, true, false, 0);
		Config.skipSendRules = true;
		batchList(anna);
		SelectUserActivity select = open(anna, ben);
		// The network is restored only after opening, so the list loads offline and the send click
		// runs online.
		shadowOf(cm).setActiveNetworkInfo(network);
		service.signIn(select); // an unpaid account of the stand-in
		select.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		IntentForResult web = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), web.intent.getComponent().getClassName());
		// Request code 9 and a URL containing /permission/ mark the permission page.
		assertEquals(9, web.requestCode);
		assertTrue(web.intent.getStringExtra(WebViewActivity.EXTRA_URL).contains("/permission/"));
		// The for-result start is also the next plain started intent, and the second call then
		// returns null, so no further activity followed.
		assertEquals(WebViewActivity.class.getName(), started(select));
		assertNull(started(select)); // nothing sent
	}
}
