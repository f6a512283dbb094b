/*
 * End-to-end Robolectric tests of the send path. They sign in against the service data loaded by
 * the rule, fill a checklist from databases and entries, and configure and run sends in each
 * output mode. They also save and schedule a repetition and fire its alarm, and make, open, mail
 * and delete the send log's PDF. setUp fixes the Config flags, makes the night begin two hours
 * ahead and shortens the preset duration; tearDown puts those static values back, because they
 * outlive a test. Screens are chained by next, which takes the next started Intent and builds that
 * activity with it. Sends run on real threads through send, which swaps the AsyncTask executor and
 * then restores the inline one.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Checklists filled, sent and logged through the screens, with the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendFlowTest {
	/**
	 * The rule backs the network calls with the data in the JSON file. Its getURL is the base that
	 * the permission-page test compares against.
	 */
	@Rule
	public final ServiceRule service = new ServiceRule("src/test/resources/send-service-data.json");
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Gives ANDROID_ID a fixed value for the code under test to read.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robo");
		// The chained assignment sets all four flags to false, so the intro, send-rules and
		// send-explanation pages appear and the tests must answer them.
		Config.offline = Config.skipIntro = Config.skipSendRules = Config.skipSendExplanation = false;
		Config.useIndividualCheckListNames = false; // decided by SelectUserActivity
		// the night starts in 2 h, so a send now ends before it
		Config.startNight = new Time(new Date(System.currentTimeMillis() + 2 * 3600 * 1000L));
		// Const.durations is a static array shared across tests, so tearDown resets this entry to
		// 1.
		Const.durations[0] = 0.02f; // the preset duration: one-second sends
		// User ID 1 is the user whose jobs the tests later read with IO_Util.getJobs(app, 1,
		// true).
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		DataSingleton.get().clearCheckList();
	}

	@After
	public void tearDown() {
		Const.durations[0] = 1;
		Config.startNight = new Time(22, 0);
		Config.endNight = new Time(6, 0);
		Config.calibration = null;
	}

	/**
	 * Runs every task queued on the paused main looper, so posted results and dialogs exist before
	 * the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in on the start screen and loads the DB list as SelectUserActivity does. */
	private void signIn(String email) {
		// The contact email decides which account the sign-in resolves to; the tests switch
		// between accounts with different permissions this way.
		Config.contactEmail = email;
		BaseActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The task is given the start screen's progress dialog and executed; the idle that follows
		// lets its result reach the main thread.
		new NetworkUtility((byte) 2).setDialog(PopupController.getProgressDialog(start)).execute();
		idle();
	}

	/**
	 * Fails unless the next started activity has the expected class, then builds and sets up that
	 * activity from the same Intent, so its extras arrive as sent. getNextStartedActivity consumes
	 * the Intent, so repeated calls move on to the next one.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs a send on real threads to its end. */
	private static SendActivity send(Intent intent) throws InterruptedException {
		// A null executor lets the send's AsyncTask run on real background threads, which
		// awaitStart and finish wait on. Inline execution is restored afterwards so that later
		// idle calls stay synchronous.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, intent).setup();
		SendRulesTest.awaitStart(controller.get());
		SendRulesTest.finish(controller.get());
		// The activity is destroyed before it is returned; callers still read its views, such as
		// btn_done, from the returned object.
		controller.destroy();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return controller.get();
	}

	/** Picks a row of the latest checklist dialog (PopupController.showCheckListsDialog). */
	static void pickChecklist(int row) {
		// The dialog's content frame holds the list as its first child. The row is passed as both
		// the position and the id.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ListView) content.getChildAt(0)).performItemClick(null, row, row);
	}

	/**
	 * Builds a checklist entry in database 101 with only its ID and title set. This is the same
	 * database ID that the details-page URL is checked for.
	 */
	private static Result entry(int id, String title) {
		return new Result(101, id, title, "", "", "", "", "", "", true, false, "", null, null, "", "", null, null);
	}

	/** Checklist index with Herz and Leber, sent on to SendConfigActivity. */
	private SendConfigActivity sendConfig(byte index) {
		// Puts both entries into the checklist at index, opens CheckListActivity for it and
		// presses the DBs-selected button, which must lead to SendConfigActivity.
		DataSingleton.get().addToCheckList(index, new Result[] { entry(1011, "Herz"), entry(1012, "Leber") });
		CheckListActivity list = Robolectric.buildActivity(CheckListActivity.class, new Intent().putExtra("index", index)).setup().get();
		list.findViewById(R.id.btn_DBs_selected).performClick();
		return next(list, SendConfigActivity.class);
	}

	@Test
	public void aChecklistIsFilledFromDBsAndEntries() {
		signIn("paid@example.org");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_prepSend).performClick();
		Intent rules = shadowOf(main).getNextStartedActivity();
		// The send-rules page comes first because setUp cleared skipSendRules. Returning RESULT_OK
		// continues to the database selection.
		assertEquals("send", rules.getStringExtra(RulesActivity.EXTRA_TYPE));
		shadowOf(main).receiveResult(rules, Activity.RESULT_OK, null);

		SelectDBsActivity dbs = next(main, SelectDBsActivity.class);
		EditText search = (EditText) dbs.findViewById(R.id.et_search);
		ListView dbList = (ListView) dbs.findViewById(R.id.lv_items);
		// The search filter narrows the database list to one row for "mineral"; clearing the text
		// restores the full list before the long press.
		search.setText("mineral");
		assertEquals(1, dbList.getCount());
		search.setText("");
		dbList.getOnItemLongClickListener().onItemLongClick(dbList, null, 0, 0); // Organe's details
		ResultDetailsActivity details = Robolectric.buildActivity(ResultDetailsActivity.class, shadowOf(dbs).getNextStartedActivity())
				.setup().windowFocusChanged(true).get();
		assertEquals("Organe", ((TextView) details.findViewById(R.id.tv_resultTitle)).getText().toString());
		assertTrue(details.findViewById(R.id.btn_show).isEnabled());
		details.findViewById(R.id.btn_show).performClick();
		// The details page URL must end with db_id=101 after its query part.
		assertTrue(shadowOf((WebView) details.findViewById(R.id.tv_web)).getLastLoadedUrl().matches(".*/details/\\?.*&db_id=101"));
		dbList.performItemClick(null, 0, 0); // Organe
		dbs.findViewById(R.id.btn_DBs_selected).performClick();
		idle();

		SelectEntriesActivity entries = next(dbs, SelectEntriesActivity.class);
		ListView entryList = (ListView) entries.findViewById(R.id.lv_items);
		assertEquals(3, entryList.getCount());
		// Rows 0 and 2 of Organe's three entries are chosen; the later storage read shows that
		// they are Herz and Niere.
		entryList.performItemClick(null, 0, 0);
		entryList.performItemClick(null, 2, 2);
		entries.findViewById(R.id.btn_action).performClick();
		Intent expl = shadowOf(entries).getNextStartedActivity();
		assertEquals("sendExpl", expl.getStringExtra(RulesActivity.EXTRA_TYPE));
		shadowOf(entries).receiveResult(expl, Activity.RESULT_OK, null);
		pickChecklist(2); // checklist 3

		CheckListActivity list = next(entries, CheckListActivity.class);
		ListView items = (ListView) list.findViewById(R.id.lv_items);
		assertEquals(2, items.getCount());
		items.performItemClick(null, 0, 0); // Herz
		list.findViewById(R.id.btn_delete).performClick();
		DataSingleton.get().clearCheckList(); // read again from storage
		Result[] saved = DataSingleton.get().getCheckListItems((byte) 2);
		assertEquals("Niere", saved[0].getTitle());
		assertEquals(1, saved.length);
		list.findViewById(R.id.btn_DBs_selected).performClick();
		Intent conf = shadowOf(list).getNextStartedActivity();
		// Index 2 is the third checklist. Only one result is passed on, because Herz was deleted.
		assertEquals(2, conf.getByteExtra("index", (byte) 0));
		assertEquals(1, ((Object[]) conf.getExtras().get(SendConfigActivity.EXTRA_RESULTS)).length);

		// Clearing asks which checklist to clear through the same dialog; row 2 empties the one
		// filled above.
		main.findViewById(R.id.btn_clearCheckList).performClick();
		pickChecklist(2);
		assertEquals(0, DataSingleton.get().getLength((byte) 2));
	}

	@Test
	public void aChecklistIsSentOnceInEachOutputAndLogged() throws Exception {
		signIn("paid@example.org");
		SendConfigActivity conf = sendConfig((byte) 0);
		// full screen is offered but not calibrated yet, so the calibration is offered at once
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent calibrate = shadowOf(conf).getNextStartedActivity();
		assertEquals(SendMode.CALIBRATE, calibrate.getSerializableExtra("sendMode"));
		ShadowPausedAsyncTask.overrideExecutor(null);
		File config = new File(app.getFilesDir(), "config"); // a folder in its place: the config cannot be saved
		config.delete();
		assertTrue(config.mkdir());
		ActivityController<SendActivity> calibration = Robolectric.buildActivity(SendActivity.class, calibrate).setup();
		// The calibration runs on real threads, so ServiceRule.await polls until the save-error
		// toast shows. The assertion that follows still fails if the wait timed out.
		ServiceRule.await(500, () -> app.getString(R.string.error_saving_conf).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.error_saving_conf), ShadowToast.getTextOfLatestToast());
		assertTrue(config.delete());
		calibration.destroy();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The calibration is kept in Config even though saving it failed.
		assertEquals(20 * 30, Config.calibration.getPixels());

		// Each output in turn sends the same checklist once. The radio order matches the modes
		// array below, so jobs[i] is the send made in iteration i.
		for (int output : new int[] { R.id.rb_single, R.id.rb_grid, R.id.rb_fullscreen, R.id.rb_mono }) {
			((RadioGroup) conf.findViewById(R.id.rg_size)).check(output);
			conf.findViewById(R.id.btn_sendNowPerson).performClick();
			idle();
			assertEquals(View.VISIBLE, send(shadowOf(conf).getNextStartedActivity()).findViewById(R.id.btn_done).getVisibility());
		}
		// Four sends make four jobs for user 1. Each has a single done repetition and carries both
		// titles.
		RepetitionJob[] jobs = IO_Util.getJobs(app, 1, true);
		assertEquals(4, jobs.length);
		SendMode[] modes = { SendMode.BOX, SendMode.GRID, SendMode.FULL, SendMode.MONO };
		for (int i = 0; i < 4; i++) {
			assertEquals(modes[i], jobs[i].getMode());
			assertArrayEquals(new byte[] { RepetitionJob.JOB_DONE }, jobs[i].getJobs());
			assertArrayEquals(new String[] { "Herz", "Leber" }, jobs[i].getResultTitles());
		}
	}

	@Test
	public void aChecklistIsSentThroughTheOrgonDevice() throws Exception {
		signIn("paid@example.org");
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		SendConfigActivity conf = sendConfig((byte) 0);
		((RadioGroup) conf.findViewById(R.id.rg_size)).check(R.id.rb_orgon);
		ShadowPausedAsyncTask.overrideExecutor(null); // the send's AsyncTask on a worker thread, as on a device
		conf.findViewById(R.id.btn_sendNowPerson).performClick();
		// The playback start comes from a worker thread, so this loop idles the looper and sleeps
		// 100 ms, up to 100 times (about ten seconds). Each pass drains every started Intent and
		// keeps the PlaybackActivity one.
		Intent play = null;
		for (int i = 0; i < 100 && play == null; i++) {
			idle();
			Thread.sleep(100);
			for (Intent next; (next = shadowOf(conf).getNextStartedActivity()) != null;)
				if (PlaybackActivity.class.getName().equals(next.getComponent().getClassName())) play = next;
		}
		// task 17's Bundle: the stand-in's two-second wave
		assertTrue(new File(play.getStringExtra("file")).length() > 44);
		assertEquals(2, play.getIntExtra("length", 0));
		assertEquals(2, play.getIntExtra("duration", 0)); // 0.02 minutes in whole seconds
	}

	@Test
	public void withoutSendPermissionThePermissionPageOpensAndIsCheckedAgain() {
		signIn("frei@example.org");
		SendConfigActivity conf = sendConfig((byte) 0);
		// The frei account cannot send, so pressing send opens a web page for result with request
		// code 9, under /permission/ on the service URL.
		conf.findViewById(R.id.btn_sendNowPerson).performClick();
		idle();
		ShadowActivity.IntentForResult page = shadowOf(conf).getNextStartedActivityForResult();
		assertEquals(9, page.requestCode);
		assertTrue(page.intent.getStringExtra(WebViewActivity.EXTRA_URL).startsWith(service.getURL() + "/permission/"));

		// RESULT_CHECK_PERM_AGAIN makes the screen check once more. The account still lacks
		// permission, so request 9 is started a second time.
		shadowOf(conf).receiveResult(page.intent, WebViewActivity.RESULT_CHECK_PERM_AGAIN, page.intent);
		idle();
		assertEquals(9, shadowOf(conf).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void aRepetitionIsSavedScheduledAndSentAtNight() throws Exception {
		signIn("paid@example.org");
		// With the night starting at 23:59, the repetition is not sent now; an alarm is set for
		// that time instead.
		Config.startNight = new Time(23, 59);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		SendConfigActivity conf = sendConfig((byte) 0);
		((RadioGroup) conf.findViewById(R.id.rg_repetition)).check(R.id.rb_repeat);
		((EditText) conf.findViewById(R.id.et_repeat)).setText("1");
		((EditText) conf.findViewById(R.id.et_repeat_for)).setText("2"); // every day for two days
		// first with a folder in place of the job file: nothing is scheduled, and no success is shown
		File jobFile = new File(FS_Utility.getExternalDir(app), IO_Util.getJobFilename(1));
		assertTrue(jobFile.mkdirs());
		conf.findViewById(R.id.btn_sendNowPerson).performClick();
		idle();
		// When the save fails, the error toast is shown and the success dialog is not showing.
		assertEquals(app.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(jobFile.delete());
		conf.findViewById(R.id.btn_sendNowPerson).performClick();
		idle();

		// Every day for two days gives two repetitions, and both are still pending (0).
		assertArrayEquals(new byte[] { 0, 0 }, IO_Util.getJobs(app, 1, true)[0].getJobs());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The alarm time is compared as minutes of the day: 23 * 60 + 59 = 1439, the night start.
		assertEquals(23 * 60 + 59, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		// the night has come
		Config.startNight = new Time(0, 0);
		// Stretching the night over the whole day puts the firing alarm inside it.
		Config.endNight = new Time(23, 59);
		// Firing the alarm's PendingIntent starts a SendActivity, flagged as scheduled, from the
		// application.
		alarm.operation.send();
		idle();
		Intent scheduled = shadowOf(app).getNextStartedActivity();
		assertTrue(scheduled.getBooleanExtra("scheduled", false));
		send(scheduled);
		// Only the first repetition is done; the second is still pending.
		assertArrayEquals(new byte[] { RepetitionJob.JOB_DONE, 0 }, IO_Util.getJobs(app, 1, true)[0].getJobs());
	}

	@Test
	public void theSendLogMakesOpensMailsAndDeletesTheJobsPDF() throws Exception {
		signIn("paid@example.org");
		// A one-time GRID job with one entry is saved straight to user 1's job file.
		IO_Util.saveJobs(new RepetitionJob[] { RepetitionJob.getNewOneTimeJob(1, new int[] { 1 }, new int[0], new int[0],
				new Result[] { entry(1011, "Herz") }, SendMode.GRID) }, 1, app, false);
		SendLogActivity log = Robolectric.buildActivity(SendLogActivity.class).setup().get();
		idle();
		log.findViewById(R.id.btn_tab_pdf).performClick();
		Dialog pdf = ShadowDialog.getLatestDialog();
		// The Open button stays disabled while no PDF exists.
		assertFalse(pdf.findViewById(R.id.btn_open_pdf).isEnabled());
		pdf.findViewById(R.id.btn_pdf).performClick();
		idle();

		File[] files = IO_Util.getPDFDir(1, app).listFiles();
		assertEquals(1, files.length);
		// ISO-8859-1 maps each byte to one char, so the leading %PDF bytes can be compared as
		// text.
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
		pdf.findViewById(R.id.btn_open_pdf).performClick();
		assertEquals("application/pdf", shadowOf(log).getNextStartedActivity().getType());
		pdf.findViewById(R.id.btn_send_pdf).performClick();
		assertEquals(files[0].getAbsolutePath(), shadowOf(log).getNextStartedActivity().getStringExtra("filename"));
		pdf.findViewById(R.id.btn_delete_pdf).performClick();
		assertFalse(files[0].exists());
		// Deleting the file disables Open again.
		assertFalse(pdf.findViewById(R.id.btn_open_pdf).isEnabled());
	}

	@Test
	public void aListSavedForQuickSendIsSentFromTheMainScreen() throws Exception {
		signIn("power@example.org");
		SendConfigActivity conf = sendConfig((byte) 1);
		conf.findViewById(R.id.btn_sendNowPerson).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // save
		idle();
		// Choosing save in the dialog closes the config screen instead of sending.
		assertTrue(conf.isFinishing());
		// under client management the send is logged as a job of its own, beside the user's repetition
		Modules.clientManagement.setState(true, true, false, 0);
		// A daily job with two runs is saved for user 1, so the quick send has to be stored next
		// to it rather than in its place.
		IO_Util.saveJobs(new RepetitionJob[] { new RepetitionJob(SendRulesTest.midnight(1), 1, 24L * 3600 * 1000, (byte) 2,
				new int[] { 1 }, new int[0], new int[0], new Result[] { entry(1011, "Herz") }, SendMode.BOX) }, 1, app, false);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		// The main screen's send button is enabled because a list was saved for quick send.
		assertTrue(main.findViewById(R.id.btn_send).isEnabled());
		main.findViewById(R.id.btn_send).performClick();
		idle();
		assertEquals(View.VISIBLE, send(shadowOf(main).getNextStartedActivity()).findViewById(R.id.btn_done).getVisibility());
		RepetitionJob[] jobs = IO_Util.getJobs(app, 1, true);
		// The repetition is left untouched; the quick send is appended as a second job, with one
		// done run in BOX mode.
		assertArrayEquals(new byte[] { 0, 0 }, jobs[0].getJobs());
		assertArrayEquals(new byte[] { RepetitionJob.JOB_DONE }, jobs[1].getJobs());
		assertEquals(SendMode.BOX, jobs[1].getMode());
	}

	@Test
	public void aBatchSendUnderClientManagementIsLoggedAsAJob() throws Exception {
		signIn("power@example.org"); // the power pack brings batch send
		Modules.clientManagement.setState(true, true, false, 0);
		// With the rules page skipped, the batch button starts the send directly.
		Config.skipSendRules = true;
		User ben = new User(2, User.Type.HUMAN, "Ben", "Muster"); // with no job yet
		IO_Util.saveUsers(new User[] { DataSingleton.get().currentUser, ben }, app);
		DataSingleton.get().currentUser = ben;
		DataSingleton.get().addToCheckList((byte) 2, new Result[] { entry(1012, "Leber") });
		// The checklist at index 2 for user 2 gets a send config in GRID mode, which the batch
		// send reads.
		IO_Util.updateCheckListMeta(2, (byte) 2, app, 0, new SendConfig(1, (byte) 0, (byte) 1, false, SendMode.GRID, 0));
		Intent intent = new Intent(app, SelectUserMed.class).putExtra(SelectUserActivity.EXTRA_NO_NEWS, true);
		SelectUserMed med = Robolectric.buildActivity(SelectUserMed.class, intent).setup().get();
		med.findViewById(R.id.btn_send).performClick();
		idle();

		ShadowActivity.IntentForResult sending = shadowOf(med).getNextStartedActivityForResult();
		// The batch send is started for result with request code 111.
		assertEquals(111, sending.requestCode);
		assertEquals(View.VISIBLE, send(sending.intent).findViewById(R.id.btn_done).getVisibility());
		// Ben had no jobs, so the batch send creates exactly one: done, with the Leber title.
		RepetitionJob[] jobs = IO_Util.getJobs(app, 2, true);
		assertEquals(1, jobs.length);
		assertArrayEquals(new byte[] { RepetitionJob.JOB_DONE }, jobs[0].getJobs());
		assertArrayEquals(new String[] { "Leber" }, jobs[0].getResultTitles());
	}
}
