/*
 * Runs every kind of test end to end. It signs in against ServiceRule, loaded with a copy of the
 * data file that gives the account credits, then books the needed module and starts the test from
 * its main-screen button. A photo file is handed back as a camera result, and the test then checks
 * the result list, the log file and the handover to the checklist. Offline tests write DB cache
 * files directly and check the log rules: a new visit when the last one is old, a refused retest,
 * results that follow from the photo content, and a flawed light result. The setup and restore
 * steps reset the Config, DataSingleton, App and Modules fields that tests change.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	/**
	 * Set as Config.contactEmail before each test; it is the account whose credits paidData
	 * raises.
	 */
	private static final String ACCOUNT = "demo@example.org";
	@Rule
	public final ServiceRule service = new ServiceRule(paidData());
	private final Application app = RuntimeEnvironment.getApplication();

	/** The stand-in's data with 50 credits for ACCOUNT. */
	private static String paidData() {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service-data.json")), "UTF-8"));
			data.getJSONArray("accounts").getJSONObject(0).put("credits", 50);
			File file = File.createTempFile("service-data", ".json");
			file.deleteOnExit();
			write(file, data.toString());
			return file.getPath();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void user() {
		Config.offline = false;
		Config.skipTestRules = true;
		Config.skipSendExplanation = true;
		Config.useIndividualCheckListNames = null; // as the app leaves it with fixed names or one checklist
		Config.contactEmail = ACCOUNT;
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		DataSingleton.get().SID = "";
		DataSingleton.get().setDBs(null);
		DataSingleton.get().clearCheckList();
	}

	@After
	public void restore() {
		Config.offline = false;
		Config.contactEmail = "";
		DataSingleton.get().currentBatch = -1;
		App.APP_MODE = 20;
		App.quickTestID = 0;
		Modules.hue.selected_bridge = -1;
	}

	private static void write(File file, String content) throws Exception {
		// Creates missing parent folders, since the cache and photo directories may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in and loads the DBs as the start does; booked modules come from the test. */
	private MainActivity signIn(Module... booked) {
		service.signIn(Robolectric.buildActivity(MainActivity.class).setup().get());
		Robolectric.buildActivity(SelectUserActivity.class).setup();
		idle();
		for (Module m : booked)
			m.setState(true, true, false, 0);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Caches DB id with the entries "<prefix> 0" .. "<prefix> n-1" (as the DB download does) and loads the cache. */
	private void cacheDB(int id, String prefix, int n) throws Exception {
		// For example, n = 3 with prefix "A" gives item ids 100, 101 and 102 with the titles "A
		// 0", "A 1" and "A 2".
		JSONArray entries = new JSONArray();
		for (int i = 0; i < n; i++)
			entries.put(new JSONObject().put("item_id", 100 + i).put("title", prefix + " " + i).put("text", "").put("send", "1"));
		// Written under DB_<id>.json, the name the loaders read from the cache folder.
		write(new File(app.getCacheDir(), "DB_" + id + ".json"), new JSONObject().put("id", id).put("title", "DB " + id).put("entries", entries).toString());
		IO_Util.loadCachedDBs(app);
	}

	private Intent testIntent(TestType type) {
		return new Intent(app, TestActivity.class).putExtra("test_type", type);
	}

	/** Runs the test, ticks only the DB at dbRow if there is a choice, and hands the photo back as the camera app would. */
	private TestActivity takeTest(Intent intent, int dbRow, String photo) throws Exception {
		// The loop ends at once when the DB list is hidden, so in that case no row is ticked.
		TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
		ListView dbs = test.findViewById(R.id.lv_dbs);
		for (int i = 0; dbs.getVisibility() == View.VISIBLE && i < dbs.getCount(); i++)
			dbs.setItemChecked(i, i == dbRow);
		// An autorun sub-test has already asked for the camera; any other test does so only after
		// its start button is pressed.
		Intent camera = next(test, MediaStore.ACTION_IMAGE_CAPTURE);
		if (camera == null) { // not an autorun sub-test
			test.findViewById(R.id.btn_startTest).performClick();
			camera = next(test, MediaStore.ACTION_IMAGE_CAPTURE);
		}
		// the camera app writes through the content URI into this file
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file is named after the last segment of the output URI, so the activity finds the
		// photo where it expects it.
		write(new File(TestActivity.getPhotoDir(app), out.getLastPathSegment()), photo);
		// No data intent is passed; the photo is read from the file written above.
		shadowOf(test).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return test;
	}

	/** The next intent started for a result with this action or component class, null if none. */
	private static Intent next(Activity act, String what) {
		// Drains the queue of activities started for a result. Intents that do not match are
		// dropped and are not seen by a later call. Because && binds tighter than ||, the null
		// check guards the component lookup.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(act).getNextStartedActivityForResult()) != null;)
			if (what.equals(r.intent.getAction()) || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))
				return r.intent;
		return null;
	}

	private String titles(TestActivity test) {
		ListView lv = test.findViewById(R.id.lv_results);
		StringBuilder s = new StringBuilder();
		// Each title is followed by '|', so three results give "a|b|c|", which splits into three
		// parts.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(((Result) lv.getAdapter().getItem(i)).getTitle()).append('|');
		return s.toString();
	}

	/** Goes on from the results: the checklist dialog (if there are several lists), the list picked, which opens. */
	private void toChecklist(TestActivity test, int list, int expected) {
		test.findViewById(R.id.btn_continue).performClick();
		// The choice dialog appears only when more than one checklist is allowed.
		if (Features.getMaxChecklists() > 1)
			SendFlowTest.pickChecklist(list);
		// Checks how many items the chosen list holds, then that CheckListActivity opens with that
		// list as its byte index.
		assertEquals(expected, DataSingleton.get().getCheckListItems((byte) list).length);
		Intent next = shadowOf(test).getNextStartedActivity();
		assertEquals(CheckListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(list, next.getByteExtra("index", (byte) -1));
	}

	private TestActivity fromMain(MainActivity main, TestType type, int dbRow) throws Exception {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type, intent.getSerializableExtra("test_type"));
		return takeTest(intent, dbRow, "Foto " + type);
	}

	@Test
	public void selfTest() throws Exception {
		MainActivity main = signIn(Modules.tests);
		main.findViewById(R.id.btn_selftest).performClick();
		TestActivity test = fromMain(main, TestType.SELF, 0);
		// The self test with one DB gives three results.
		assertEquals(3, titles(test).split("\\|").length);
		// one DB: the scale info is kept; the log holds the service's test id
		assertTrue(FS_Utility.fileExists("testvalues", app));
		JSONObject logged = new JSONArray(FS_Utility.fileGetContentExternal("1_log.json", app)).getJSONObject(0).getJSONArray("tests").getJSONObject(0);
		assertEquals(DataSingleton.get().testID, logged.getLong("ID"));

		// a row opens the entry's details; the second entry unticked, the others go to the checklist
		ListView lv = test.findViewById(R.id.lv_results);
		// Measuring and laying out makes the ListView create its rows; without this, getChildAt
		// returns null.
		lv.measure(0, 0);
		lv.layout(0, 0, 1000, 2000);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(ResultDetailsActivity.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());
		((CheckBox) lv.getChildAt(1).findViewById(R.id.cb_result)).setChecked(false);
		// Three results with one unticked leave two items in checklist 2.
		toChecklist(test, 2, 2);
	}

	@Test
	public void objectTest() throws Exception {
		App.APP_MODE = 8; // the app mode with the object test
		MainActivity main = signIn(Modules.tests);
		main.findViewById(R.id.btn_objecttest).performClick();
		// DB row 1 is ticked; with a single checklist, the items go to list 0.
		toChecklist(fromMain(main, TestType.OBJECT, 1), 0, 3); // one checklist: no dialog
	}

	@Test
	public void quickTest() throws Exception {
		App.APP_MODE = 16; // the power pack brings the quick test here
		MainActivity main = signIn(Modules.powerPack);
		main.findViewById(R.id.btn_quicktest).performClick();
		TestActivity test = fromMain(main, TestType.QUICK, 0);
		// The quick test leaves the result subheading empty.
		assertEquals(0, ((TextView) test.findViewById(R.id.tv_resultSubhead)).getText().length());
		toChecklist(test, 2, 3);
	}

	@Test
	public void lightTest() throws Exception {
		MainActivity main = signIn(Modules.hue);
		Modules.hue.selected_bridge = 0;
		main.findViewById(R.id.btn_lightTest).performClick();
		TestActivity test = fromMain(main, TestType.LIGHT, 0);
		// Each of the three titles must have the form digits,digits;digits,digits,digits followed
		// by '|'.
		assertTrue(titles(test).matches("([0-9]+,[0-9]+;[0-9]+,[0-9]+,[0-9]+\\|){3}"));
		toChecklist(test, 2, 3);
	}

	@Test
	public void orgonTest() throws Exception {
		MainActivity main = signIn(Modules.orgon);
		main.findViewById(R.id.btn_orgonTest).performClick();
		TestActivity test = fromMain(main, TestType.ORGON, 0);
		// The log records the id of the DB the orgon test used.
		assertEquals("52785", new JSONArray(FS_Utility.fileGetContentExternal("1_log.json", app)).getJSONObject(0)
				.getJSONArray("tests").getJSONObject(0).getString("db_IDs"));
		toChecklist(test, 2, 2);
	}

	@Test
	public void musicTestPlaysItsSound() throws Exception {
		MainActivity main = signIn(Modules.music);
		main.onContextItemSelected(new RoboMenuItem(1)); // the music button's "start test"
		TestActivity test = fromMain(main, TestType.MUSIC, 0);
		test.findViewById(R.id.btn_continue).performClick();
		idle();

		Intent config = shadowOf(test).getNextStartedActivity();
		assertEquals(TestType.MUSIC, config.getSerializableExtra("test_type"));
		assertTrue(new File(config.getStringExtra("file")).length() > 44);
		SendConfigActivity send = Robolectric.buildActivity(SendConfigActivity.class, config).setup().get();
		send.findViewById(R.id.btn_sendNowObject).performClick();
		Intent play = shadowOf(send).getNextStartedActivity();
		// Skips any other started activities until PlaybackActivity is reached.
		while (!PlaybackActivity.class.getName().equals(play.getComponent().getClassName()))
			play = shadowOf(send).getNextStartedActivity();
		assertEquals(config.getStringExtra("file"), play.getStringExtra("file"));
		assertEquals(2, play.getIntExtra("length", 0));
		// Registers 2000 ms of media for the file, so the player can prepare it and the playback
		// screen stays open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("file")), new ShadowMediaPlayer.MediaInfo(2000, 0));
		assertFalse(Robolectric.buildActivity(PlaybackActivity.class, play).setup().get().isFinishing());
	}

	@Test
	public void groupTestRunsItsBatch() throws Exception {
		MainActivity main = signIn(Modules.batchTest);
		main.findViewById(R.id.btn_grouptest).performClick();
		// "Serie mit Fotoautomat": DBs 101, 102, 6215; photo automat and autorun
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent started = next(main, TestActivity.class.getName());
		TestActivity test = takeTest(started, 0, "Gruppe");
		// Each pass checks that the finished sub-test reported index i - 1 and hands its result
		// back to the main screen. It then checks that the next sub-test starts with index i and
		// runs without asking for the camera. For i = 3 the loop stops after the handover, so
		// indexes 0, 1 and 2 are covered.
		for (int i = 1; i <= 3; i++) {
			assertTrue(test.isFinishing());
			assertEquals(i - 1, shadowOf(test).getResultIntent().getShortExtra("testIndex", (short) -1));
			shadowOf(main).receiveResult(started, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
			if (i == 3) break;
			// the next sub-test runs at once with the batch's photo
			started = next(main, TestActivity.class.getName());
			assertEquals(i, started.getShortExtra("testIndex", (short) -1));
			test = Robolectric.buildActivity(TestActivity.class, started).setup().get();
			idle();
			assertNull(next(test, MediaStore.ACTION_IMAGE_CAPTURE));
		}
		// After the last sub-test, the batch state is cleared and nothing more is started.
		assertEquals(-1, DataSingleton.get().currentBatch);
		assertNull(DataSingleton.get().currentGroup);
		assertTrue(DataSingleton.get().autoSubTests.isEmpty());
		assertNull(next(main, TestActivity.class.getName()));
		JSONArray tests = new JSONArray(FS_Utility.fileGetContentExternal("1_log.json", app)).getJSONObject(0).getJSONArray("tests");
		assertEquals("6215", tests.getJSONObject(2).getString("db_IDs"));
		// The first and third tests log the same image, so the batch photo is reused.
		assertEquals(tests.getJSONObject(0).getString("img"), tests.getJSONObject(2).getString("img"));
	}

	@Test
	public void refusedTestLeaves() throws Exception {
		MainActivity main = signIn(Modules.tests);
		// The service refuses the test because of this session: the popup asks the user to sign
		// in, the test closes, and no log is written.
		DataSingleton.get().SID = "abgelaufen"; // a session the service does not know
		main.findViewById(R.id.btn_selftest).performClick();
		TestActivity test = fromMain(main, TestType.SELF, 0);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bitte melden Sie sich an.", shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(test.isFinishing());
		assertFalse(FS_Utility.fileExistsExternal("1_log.json", app));
	}

	@Test
	public void offlineSelfTest() throws Exception {
		Modules.tests.setState(true, true, false, 0);
		Modules.offlineMode.setState(true, true, false, 0);
		// Offline, the DB comes from the cache file written here.
		cacheDB(5, "Eintrag", 10);
		// the settings' switch; the next start signs in no more and reads the cached DBs
		Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.sw_offline).performClick();
		// Clearing the flag and loading the config shows that the switch saved offline mode.
		Config.offline = false;
		IO_Util.loadConfig(app);
		DataSingleton.get().setDBs(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.btn_start).performClick();
		Robolectric.buildActivity(SelectUserActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		// An empty session shows that the start did not sign in, while the single cached DB was
		// still loaded.
		assertTrue(DataSingleton.get().SID.isEmpty());
		assertEquals(1, DataSingleton.get().getDBs().length);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_selftest).performClick();
		TestActivity test = fromMain(main, TestType.SELF, 0);
		assertEquals(3, titles(test).split("\\|").length);
		toChecklist(test, 2, 3);
	}

	@Test
	public void logKeepsVisitsAndRefusesRetest() throws Exception {
		Config.offline = true;
		cacheDB(5, "A", 10);
		cacheDB(6, "B", 10);
		// Five hours ago: a visit holding one test on DB 5.
		long old = System.currentTimeMillis() - 5 * 3600 * 1000L;
		File log = new File(FS_Utility.getExternalDir(app), "1_log.json");
		JSONObject oldTest = new JSONObject().put("time", old / 1000).put("text", "").put("DBs", "DB 5").put("db_IDs", "5");
		write(log, new JSONArray().put(new JSONObject().put("date", old).put("tests", new JSONArray().put(oldTest))
				.put("comment_text", "").put("comment_type", 1)).toString());

		// the last visit is too old: a new one; the next test joins it
		String first = titles(takeTest(testIntent(TestType.SELF), 0, "Foto A"));
		takeTest(testIntent(TestType.SELF), 1, "Foto A");
		JSONArray visits = new JSONArray(FS_Utility.fileGetContentExternal("1_log.json", app));
		assertEquals(2, visits.length());
		JSONArray tests = visits.getJSONObject(1).getJSONArray("tests");
		assertEquals(2, tests.length());
		assertEquals("6", tests.getJSONObject(1).getString("db_IDs"));
		// The logged image name resolves to a file that exists.
		assertTrue(FS_Utility.getImage(app, tests.getJSONObject(1).getString("img")).exists());

		// ExtendedLogviewActivity reads it back: the newest visit, its last test
		ExtendedLogviewActivity viewer = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		assertFalse(viewer.isFinishing());
		assertEquals("DB 6", ((TextView) viewer.findViewById(R.id.tv_DBs)).getText().toString());
		GridLayout grid = viewer.findViewById(R.id.gl_results);
		assertEquals(tests.getJSONObject(1).getJSONArray("res").getJSONObject(0).getString("title"),
				((TextView) grid.getChildAt(0)).getText().toString());

		// DB 5 again within four hours is refused
		TestActivity again = Robolectric.buildActivity(TestActivity.class, testIntent(TestType.SELF)).setup().get();
		((ListView) again.findViewById(R.id.lv_dbs)).setItemChecked(0, true); // with DB 6 still ticked
		again.findViewById(R.id.btn_startTest).performClick();
		assertEquals(again.getString(R.string.tested_recently), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// without the log, the same photo gives the same results, another photo others
		log.delete();
		assertEquals(first, titles(takeTest(testIntent(TestType.SELF), 0, "Foto A")));
		log.delete();
		assertNotEquals(first, titles(takeTest(testIntent(TestType.SELF), 0, "Foto B")));
	}

	@Test
	public void lightTestRefusesFlawedTitle() throws Exception {
		Config.offline = true;
		// One entry titled "warm" does not have the number form the light test titles take. The
		// test must show the flawed-results popup, close, and write no log.
		cacheDB(TestActivity.LIGHT_DB, "warm", 1);
		TestActivity test = takeTest(testIntent(TestType.LIGHT), 0, "Foto");
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(test.getString(R.string.flawed_results), shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(test.isFinishing());
		assertFalse(FS_Utility.fileExistsExternal("1_log.json", app));
	}
}
