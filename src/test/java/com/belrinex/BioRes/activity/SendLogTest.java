/*
 * Robolectric tests of the send-log screen for a job saved before each test. The job belongs to
 * user 1, with client management and send enabled, and holds one entry, Leber (D6), sent in BOX
 * mode on three days from tomorrow. open builds SendLogActivity and waits until the background
 * read has given the calendar its cells. The tests then skip and cancel repetitions, resend, check
 * the shown times, and feed a broken job file. tearDown destroys the controller, which each test
 * must have set, and resets the night start.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.view.CalendarView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {
	/**
	 * Set by open or by the damaged-file test. tearDown destroys it, so every test has to assign
	 * it.
	 */
	private ActivityController<SendLogActivity> controller;

	@Before
	public void setUp() throws Exception {
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		Modules.clientManagement.setState(true, true, false, 0);
		Modules.send.setState(true, true, false, 0);
		Result entry = new Result(5, 7, "Leber", "", "", "", "", "", "", true, false, "D6", null, null, "", "", null, null);
		// daily for three days from tomorrow (midnight, as SendConfigActivity passes it), one-second sends
		RepetitionJob job = new RepetitionJob(SendRulesTest.midnight(1), 0.02f, 24L * 3600 * 1000, (byte) 3,
				new int[] { 1, 2 }, new int[] { 3 }, new int[0], new Result[] { entry }, SendMode.BOX);
		// Saved under user 1, the current user whose log the screen opens.
		IO_Util.saveJobs(new RepetitionJob[] { job }, 1, RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		controller.destroy();
		ServiceRule.unpaid();
		Config.startNight = new Time(22, 0);
	}

	private SendLogActivity open() throws InterruptedException {
		controller = Robolectric.buildActivity(SendLogActivity.class).setup();
		SendLogActivity log = controller.get();
		// the jobs are read in the background, then the calendar gets its range
		ServiceRule.await(200, () -> log.findViewById(R.id.cal) != null
				&& ((CalendarView) log.findViewById(R.id.cal)).getAdapter().getCount() > 0);
		return log;
	}

	@Test
	public void aRepetitionIsSkippedAndTheRestOfTheJobCancelled() throws Exception {
		SendLogActivity log = open();
		ListView reps = (ListView) log.findViewById(R.id.lv_repetitions);
		// There is one row per repetition: three.
		assertEquals(3, reps.getCount());
		log.findViewById(R.id.btn_show).performClick();
		// The details message joins the title and potency as Leber(D6).
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Leber(D6)"));

		// Row 1 is the second repetition; skipping it changes only that state.
		reps.performItemClick(null, 1, 1);
		log.findViewById(R.id.btn_skip).performClick();
		assertArrayEquals(new byte[] { 0, RepetitionJob.JOB_SKIPPED, 0 }, SendRulesTest.states(1));

		log.findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the confirmation, the two pending states become 2 while the skipped one keeps its
		// state, and the job's row ends with the (x) mark.
		assertArrayEquals(new byte[] { 2, RepetitionJob.JOB_SKIPPED, 2 }, SendRulesTest.states(1));
		assertTrue(((ListView) log.findViewById(R.id.lv_jobs)).getItemAtPosition(0).toString().endsWith("(x)"));
	}

	@Test
	public void aResendAddsARepetitionThatIsSentAtOnce() throws Exception {
		SendLogActivity log = open();
		log.findViewById(R.id.btn_resend).performClick();
		ShadowActivity.IntentForResult resend = shadowOf(log).getNextStartedActivityForResult();
		// The resend is started for result with request code 110.
		assertEquals(110, resend.requestCode);

		ActivityController<SendActivity> send = Robolectric.buildActivity(SendActivity.class, resend.intent).setup();
		SendRulesTest.awaitStart(send.get());
		// A fourth repetition is appended and marked started while the send runs, then done when
		// it ends; the first three stay pending.
		assertArrayEquals(new byte[] { 0, 0, 0, RepetitionJob.JOB_STARTED }, SendRulesTest.states(1));
		SendRulesTest.finish(send.get());
		assertArrayEquals(new byte[] { 0, 0, 0, RepetitionJob.JOB_DONE }, SendRulesTest.states(1));
		assertEquals(Activity.RESULT_OK, shadowOf(send.get()).getResultCode());
		send.destroy();
	}

	@Test
	public void theRowsAndTheCalendarShowThePendingRepetitionsAtTheNightStart() throws Exception {
		// The night start of 21:15 is the time each repetition is shown at.
		Config.startNight = new Time(21, 15);
		SendLogActivity log = open();
		ListView reps = (ListView) log.findViewById(R.id.lv_repetitions);
		// The first row must begin with tomorrow at 21:15, midnight(1) plus 1275 minutes, followed
		// by a space.
		String first = IO_Util.formatDateTime(log, new Date(SendRulesTest.midnight(1) + (21 * 60 + 15) * 60000L), null);
		assertTrue(((TextView) reps.getAdapter().getView(0, null, reps)).getText().toString().startsWith(first + " "));
		((ToggleButton) log.findViewById(R.id.tb_send_log)).setChecked(true);
		// Checking the toggle makes the ViewSwitcher show its second child.
		assertEquals(1, ((ViewSwitcher) log.findViewById(R.id.switcher)).getDisplayedChild());

		// Only the time of day is formatted, so today's midnight(0) serves as the date.
		String time = DateFormat.getTimeFormat(log).format(new Date(SendRulesTest.midnight(0) + (21 * 60 + 15) * 60000L));
		CalendarView cal = (CalendarView) log.findViewById(R.id.cal);
		int withTime = 0;
		for (int i = 0; i < cal.getAdapter().getCount(); i++)
			if (((TextView) cal.getAdapter().getView(i, null, null)).getText().toString().contains(time)) withTime++;
		// Exactly three calendar cells carry that time, one for each repetition.
		assertEquals(3, withTime);
	}

	@Test
	public void aDamagedJobFileIsReportedAndTheLogCloses() throws Exception {
		// The unterminated "[{" cannot be parsed as a job list.
		FS_Utility.filePutContentExternal("[{", IO_Util.getJobFilename(1), false, RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(SendLogActivity.class).setup();
		SendLogActivity log = controller.get();
		// The screen finishes by itself after the failed read; idling afterwards lets the toast
		// show.
		ServiceRule.await(200, log::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(log.getString(R.string.damaged_jobs), ShadowToast.getTextOfLatestToast());
	}
}
