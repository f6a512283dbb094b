/*
 * Checks the test log screens against a log file written by ExtendedLogviewActivityTest before
 * each test. Opening the log from MainActivity starts LogviewActivity while the clientManagement
 * module is off, and ExtendedLogviewActivity once it is on. On the plain screen a click on a test
 * fills a grid with result names, a long click on a name cell starts ResultDetailsActivity, and a
 * click adds that result to a checklist picked through SendFlowTest.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plain test log, and the way MainActivity picks the log screen. */
@RunWith(RobolectricTestRunner.class)
public class LogviewActivityTest {
	@Rule
	public final ServiceRule service = new ServiceRule();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void user() throws Exception {
		Config.offline = false;
		Config.useIndividualCheckListNames = false; // asked on the user screen
		DataSingleton.get().currentUser = new User(ExtendedLogviewActivityTest.USER, User.Type.HUMAN, "Anna", "Muster");
		ExtendedLogviewActivityTest.writeLog(ctx);
	}

	/**
	 * Clicks the log button on a fresh MainActivity and returns the intent it started, so the
	 * caller can check which log screen was chosen.
	 */
	private static Intent openLog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_testLog).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void aLoggedTestShowsInBothLogScreens() {
		Intent intent = openLog();
		assertEquals(LogviewActivity.class.getName(), intent.getComponent().getClassName());
		LogviewActivity plain = Robolectric.buildActivity(LogviewActivity.class, intent).setup().get();
		ListView tests = (ListView) plain.findViewById(R.id.lv_logTests);
		// The adapter holds three entries, and the first two must end with their database name
		// after a line break.
		assertEquals(3, tests.getAdapter().getCount());
		assertTrue(((String) tests.getAdapter().getItem(0)).endsWith("\nMineralstoffe"));
		assertTrue(((String) tests.getAdapter().getItem(1)).endsWith("\nOrgane"));
		shadowOf(tests).performItemClick(0);
		GridLayout grid = (GridLayout) plain.findViewById(R.id.gl_logResults);
		// Grid children alternate between a name cell and its PDF switch, so the second result
		// name is child 2, not child 1.
		assertEquals("Magnesium", ((TextView) grid.getChildAt(0)).getText().toString());
		assertEquals("Zink", ((TextView) grid.getChildAt(2)).getText().toString());

		Modules.clientManagement.setState(true, true, false, 0);
		intent = openLog();
		assertEquals(ExtendedLogviewActivity.class.getName(), intent.getComponent().getClassName());
		ExtendedLogviewActivity extended = Robolectric.buildActivity(ExtendedLogviewActivity.class, intent).setup().get();
		assertEquals("Mineralstoffe", ((TextView) extended.findViewById(R.id.tv_DBs)).getText().toString());
	}

	@Test
	public void aLoggedResultShowsItsDetailsAndGoesToAChecklist() throws Exception {
		// Checklist 1 is emptied first, so the count below can expect exactly one item.
		DataSingleton.get().clearCheckList((byte) 1);
		JSONArray logged = ExtendedLogviewActivityTest.readLog(ctx);
		// Sets percent 80 on the second result of the second test of the second log entry and
		// writes the log back, so the last assertion can tell that the logged percent is carried
		// into the checklist.
		logged.getJSONObject(1).getJSONArray("tests").getJSONObject(1).getJSONArray("res").getJSONObject(1).put("percent", 80);
		FS_Utility.filePutContentExternal(logged.toString(), IO_Util.generateLogFilename(ExtendedLogviewActivityTest.USER), false, ctx);
		LogviewActivity log = Robolectric.buildActivity(LogviewActivity.class).setup().get();
		// Signs the activity in through the rule, and the descriptions checked below are expected
		// from that session.
		service.signIn(log);
		shadowOf((ListView) log.findViewById(R.id.lv_logTests)).performItemClick(0);
		GridLayout grid = (GridLayout) log.findViewById(R.id.gl_logResults);

		grid.getChildAt(1).performLongClick(); // the PDF switch of "Magnesium" is no result row
		// The long-click work is posted to the main looper, so it is run before asserting that no
		// activity started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(log).getNextStartedActivity());
		grid.getChildAt(0).performLongClick(); // details of "Magnesium"
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowOf(log).getNextStartedActivity();
		assertEquals(ResultDetailsActivity.class.getName(), details.getComponent().getClassName());
		Result shown = (Result) details.getSerializableExtra(ResultDetailsActivity.EXTRA_RESULT);
		assertEquals("Magnesium", shown.getTitle());
		assertEquals("Für Muskeln und Nerven.", shown.getDescription()); // the details come from the stand-in

		grid.getChildAt(2).performClick(); // "Zink" to checklist 1
		shadowOf(Looper.getMainLooper()).idle();
		SendFlowTest.pickChecklist(1);
		Result[] items = DataSingleton.get().getCheckListItems((byte) 1);
		assertEquals(1, items.length);
		assertEquals(1022, items[0].getItemID());
		assertEquals("Für die Abwehr.", items[0].getDescription());
		assertEquals(80f, items[0].getPercent(), 0); // as logged
	}
}
