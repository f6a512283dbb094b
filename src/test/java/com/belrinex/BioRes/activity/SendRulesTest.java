/*
 * Starts SendActivity under Robolectric with different intents and checks the rules a send
 * follows. These include the order in which a box draws its colours, whether a scheduled run finds
 * a repetition due given the night window and the module states, how repetition states are stored,
 * and how a cancel ends the colour task. The tests share static state in Config, Modules, Const
 * and DataSingleton, which tearDown resets after each test. Several tests wait in real time
 * through ServiceRule.await. Others hold AsyncTask passes in a list through
 * ShadowPausedAsyncTask.overrideExecutor, so the passes can be run one at a time in a chosen
 * order.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.SendMonoData;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The rules a send rests on: colour order, the night window of scheduled repetitions and the booked modules. */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {
	/**
	 * Every test assigns this, because tearDown dereferences it without a null check.
	 */
	private ActivityController<SendActivity> controller;

	@After
	public void tearDown() {
		// Skips activities that a test already destroyed itself, so that destroy is not driven a
		// second time.
		if (!controller.get().isDestroyed()) controller.destroy();
		// Null puts back the default executor after the tests that held their passes in a list.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Const.backToSelection = false; // set by a cancelled send
		ServiceRule.unpaid();
		// Puts back the night window from 22:00 to 6:00, which runs across midnight; several tests
		// overwrite it to make a repetition due or not due.
		Config.startNight = new Time(22, 0);
		Config.endNight = new Time(6, 0);
	}

	/** Records the colour of every cell a box draws (Robolectric draws nothing by itself). */
	static class Recorder extends Canvas {
		/**
		 * Holds one entry per drawRect call, in call order, so position in the list is the only
		 * record of which cell came first.
		 */
		final ArrayList<Integer> colors = new ArrayList<Integer>();

		@Override
		public void drawRect(RectF rect, Paint paint) {
			// Only the paint colour is kept; the rectangle is ignored.
			colors.add(paint.getColor());
		}
	}

	static void awaitStart(SendActivity send) throws InterruptedException {
		// The counter is non-null once a send has begun, so this returns when the colours start or
		// when the limit runs out.
		ServiceRule.await(300, () -> send.counter != null);
	}

	/** Waits for the counter (a real second per tick), then lets every box draw once. */
	static Recorder finish(SendActivity send) throws InterruptedException {
		ServiceRule.await(300, () -> send.isTimeUp);
		Recorder rec = new Recorder();
		GridLayout grid = (GridLayout) send.findViewById(R.id.gl_send);
		// Children are drawn from last to first, so the colours at the end of the list come from
		// child 0, the box the first test also inspects.
		for (int i = grid.getChildCount() - 1; i >= 0; i--) grid.getChildAt(i).draw(rec);
		// Runs the posted main-thread work, such as showing the done button, before the caller
		// asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
		return rec;
	}

	/**
	 * Gives local midnight shifted by whole days. For example, midnight(-1) is yesterday at 00:00
	 * and midnight(1) is tomorrow at 00:00; the time fields are cleared before the day is added.
	 */
	static long midnight(int dayOffset) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		return cal.getTimeInMillis();
	}

	/** A user's job: daily for two days from the given day, sends of the given minutes. */
	private static void saveDailyJob(int userID, int fromDay, float minutes) throws Exception {
		// The single entry the job sends; the arguments after the title are left empty, false or
		// null.
		Result entry = new Result(5, 7, "Leber", "", "", "", "", "", "", true, false, "", null, null, "", "", null, null);
		// Starts at midnight of fromDay, with an interval of 24 * 3600 * 1000 = 86,400,000 ms and
		// a count of 2, so getJobs later returns a two-byte state array, one per day.
		IO_Util.saveJobs(new RepetitionJob[] { new RepetitionJob(midnight(fromDay), minutes, 24L * 3600 * 1000, (byte) 2,
				new int[] { 1 }, new int[0], new int[0], new Result[] { entry }, SendMode.BOX) }, userID, RuntimeEnvironment.getApplication(), false);
	}

	private static void bookSendAndSchedule() {
		// Expiry 0 is what these tests use for a booking that stays valid, in contrast to the past
		// expiry in expiredModulesSendNothing.
		Modules.clientManagement.setState(true, true, false, 0); // sends are logged as jobs
		Modules.send.setState(true, true, false, 0);
		Modules.sendMore.setState(true, true, false, 0);
	}

	/** The repetition states of the user's first job, as stored. */
	static byte[] states(int userID) throws Exception {
		// Index i of the returned array is the state of repetition i, counted from the job's first
		// day.
		return IO_Util.getJobs(RuntimeEnvironment.getApplication(), userID, true)[0].getJobs();
	}

	/**
	 * A mono send of the given seconds, with no pre colours, send colours 1 and 2, and post colour
	 * 3.
	 */
	private static Intent mono(int seconds) {
		SendMonoData data = new SendMonoData();
		data.preColors = new int[0];
		data.sendColors = new int[] { 1, 2 };
		data.postColors = new int[] { 3 };
		data.delay = 20;
		return new Intent(RuntimeEnvironment.getApplication(), SendActivity.class).putExtra("duration", seconds)
				.putExtra("send_data", data).putExtra("sendMode", SendMode.MONO);
	}

	/**
	 * With sendOffset 1, the first draw gives pre colour 1 once, then the send colours from index
	 * 1 cycling: 11, 12, 11, 12. The post colours 20 and 21 close the last draw.
	 */
	@Test
	public void preColoursOnceThenSendColoursFromTheOffsetThenPostColours() throws Exception {
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		SendData data = new SendData();
		data.preColors = new int[] { 1 };
		data.sendColors = new int[] { 10, 11, 12 };
		data.postColors = new int[] { 20, 21 };
		data.sendOffset = 1; // an object send skips the first send colour
		// Duration 1 keeps the real-time wait in finish to about one counter tick.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class).putExtra("duration", 1)
				.putExtra("send_data", data).putExtra("sendMode", SendMode.BOX).putExtra("target", R.id.btn_sendNowObject);
		controller = Robolectric.buildActivity(SendActivity.class, intent).setup();
		SendActivity send = controller.get();
		awaitStart(send);

		Recorder first = new Recorder();
		((GridLayout) send.findViewById(R.id.gl_send)).getChildAt(0).draw(first);
		assertEquals("[1, 11, 12, 11, 12]", first.colors.subList(0, 5).toString());
		Recorder last = finish(send);
		assertEquals("[20, 21]", last.colors.subList(last.colors.size() - 2, last.colors.size()).toString());
		assertEquals(View.VISIBLE, send.findViewById(R.id.btn_done).getVisibility());
	}

	@Test
	public void beforeTheNightNoRepetitionIsDue() throws Exception {
		Modules.send.setState(true, true, false, 0);
		Modules.sendMore.setState(true, true, false, 0);
		Config.startNight = new Time(23, 59);
		Config.endNight = new Time(0, 0);
		// 0.02 minutes is 1.2 seconds of sending, had the job been due.
		saveDailyJob(1, 0, 0.02f);

		controller = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra("scheduled", true)).setup();
		SendActivity send = controller.get();
		// Waits until the activity finishes or the limit of 50 runs out; the assertion below tells
		// which one happened.
		ServiceRule.await(50, send::isFinishing);
		assertTrue(send.isFinishing());
		assertEquals(RepetitionJob.JOB_PENDING, IO_Util.getJobs(send, 1, true)[0].getJobs()[0]);
	}

	@Test
	public void expiredModulesSendNothing() throws Exception {
		// as a start without sign-in reads them from the saved config: booked until a minute ago
		long expiry = System.currentTimeMillis() - 60000;
		Modules.send.setState(true, true, false, expiry);
		Modules.sendMore.setState(true, true, false, expiry);
		// A window from 0:00 to 23:59 makes today's repetition due, so only the expired modules
		// can stop it.
		Config.startNight = new Time(0, 0);
		Config.endNight = new Time(23, 59);
		saveDailyJob(1, 0, 0.02f);

		controller = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra("scheduled", true)).setup();
		SendActivity send = controller.get();
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(send.getString(R.string.mods_expired), shadowOf(expired).getMessage().toString());
		// Waits out the full limit, expecting the counter never to be set, so the null check below
		// covers that whole time.
		ServiceRule.await(100, () -> send.counter != null);
		assertNull(send.counter);
		assertEquals(RepetitionJob.JOB_PENDING, IO_Util.getJobs(send, 1, true)[0].getJobs()[0]);
		// the next night is armed, so the pending repetitions are sent once the modules are renewed
		assertTrue(shadowOf((AlarmManager) send.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
		// The neutral button closes the dialog, and after the looper idles the activity is
		// finishing.
		expired.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(send.isFinishing());
	}

	@Test
	public void aScheduledRunCancelledCompletelyMarksItsOwnRepetition() throws Exception {
		bookSendAndSchedule();
		Config.startNight = new Time(0, 0);
		Config.endNight = new Time(23, 59);
		User anna = new User(1, User.Type.HUMAN, "Anna", "Muster");
		User ben = new User(2, User.Type.HUMAN, "Ben", "Muster");
		IO_Util.saveUsers(new User[] { anna, ben }, RuntimeEnvironment.getApplication());
		DataSingleton.get().currentUser = ben; // the app's user, whose job is not due
		saveDailyJob(1, -1, 1); // since yesterday: today's repetition, the second, is due
		saveDailyJob(2, 1, 1);

		controller = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra("scheduled", true)).setup();
		SendActivity send = controller.get();
		awaitStart(send);
		// The back press asks for confirmation; the positive button confirms the cancel.
		send.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[] { RepetitionJob.JOB_PENDING, RepetitionJob.JOB_ABORTED }, states(1));
		assertArrayEquals(new byte[] { RepetitionJob.JOB_PENDING, RepetitionJob.JOB_PENDING }, states(2));
	}

	@Test
	public void aJobFileThatCannotBeReadIsTheOnlyOneSkipped() throws Exception {
		bookSendAndSchedule();
		Config.startNight = new Time(0, 0);
		Config.endNight = new Time(23, 59);
		saveDailyJob(1, 1, 1); // from tomorrow: nothing due
		// Written directly under the job filename of user 2, so the run finds it among the job
		// files like a saved one.
		FS_Utility.filePutContentExternal("[{", IO_Util.getJobFilename(2), false, RuntimeEnvironment.getApplication());
		saveDailyJob(3, 0, 1); // due now

		// the run's passes are held, so that the files are taken in the order 1, 2, 3
		ArrayList<Runnable> passes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(passes::add);
		controller = Robolectric.buildActivity(SendActivity.class, new Intent().putExtra("scheduled", true)).setup();
		SendActivity send = controller.get();
		// Sorted in place before any held pass runs, so the run reads the files in ascending name
		// order.
		Arrays.sort(send.jobFiles);
		// Runs one held pass at a time and idles the looper after each. The loop stops once a send
		// starts, the activity finishes, or no pass is left.
		while (send.counter == null && !send.isFinishing() && !passes.isEmpty()) {
			passes.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(RepetitionJob.JOB_STARTED, states(3)[0]);
	}

	@Test
	public void aJobStateThatCannotBeSavedIsReported() throws Exception {
		bookSendAndSchedule();
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		saveDailyJob(1, 0, 0.02f); // the last job is the one sent
		ArrayList<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		controller = Robolectric.buildActivity(SendActivity.class, mono(1)).setup();
		// the job file turns into a folder before the started state is written
		File file = new File(FS_Utility.getExternalDir(controller.get()), IO_Util.getJobFilename(1));
		// delete and mkdir must both succeed; because of the short-circuit, mkdir runs only after
		// the delete succeeded.
		assertTrue(file.delete() && file.mkdir());
		// The first held task is the loading task.
		Thread worker = new Thread(tasks.remove(0)); // the loading task, on a worker thread as on a device
		worker.start();
		// The join makes the worker's work end before the looper is idled, so the main-thread
		// result and the toast are delivered in the next step.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(controller.get().getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMonoSendShowsItsTextsOnATapAndStopsItsColoursWhenCancelled() throws Exception {
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		ActivityController<SendActivity> done = Robolectric.buildActivity(SendActivity.class, mono(1)).setup();
		SendActivity send = done.get();
		ServiceRule.await(300, () -> send.findViewById(R.id.btn_done).getVisibility() == View.VISIBLE);
		((View) send.findViewById(R.id.tv_sendUserData).getParent()).performClick();
		assertEquals(View.VISIBLE, send.findViewById(R.id.tv_clock).getVisibility());
		done.destroy();

		controller = Robolectric.buildActivity(SendActivity.class, mono(60)).setup();
		SendActivity cancelled = controller.get();
		awaitStart(cancelled);
		// Kept in a local, so the check below can still reach the colour task after the activity
		// is cancelled and destroyed.
		AsyncTask<?, ?, ?> colours = cancelled.interrupter;
		cancelled.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		assertTrue(colours.isCancelled());
	}
}
