/*
 * Checks how a log in the older semicolon form is read. Three lines are decoded into test objects.
 * checkTestOK finds a DB tested in the last 4 hours. transformLog groups the tests into visits and
 * writes the result to the current user's log file. A line whose time is not a number makes
 * decodeLog throw a JSONException.
 */
package com.belrinex.BioRes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older log form: one test per line, "time;db_IDs;DBs;text". */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void oldFormLogIsReadAndGroupedIntoVisits() throws Exception {
		// User 4 becomes the current user, and the file name checked at the end is derived from
		// that id.
		DataSingleton.get().currentUser = new User(4, User.Type.HUMAN, "Anna", "Muster");
		long t = System.currentTimeMillis() / 1000 - 3600;
		// Times run t minus one day, t minus 60 s, then t; the middle text keeps its own ";"
		// because only the first three separate fields, and the last line's text is empty.
		String old = (t - 86400) + ";7;Organe;gestern\n" + (t - 60) + ";5,7;Bachblüten, Organe;mit ; im Text\n" + t + ";5;Bachblüten;\n";

		JSONArray tests = IO_Util.decodeLog(old);
		assertEquals(3, tests.length());
		assertEquals("5,7", tests.getJSONObject(1).getString("db_IDs"));
		assertEquals("mit ; im Text", tests.getJSONObject(1).getString("text"));
		// a DB tested within the last 4 hours is found in the old form too
		assertFalse(DataUtility.checkTestOK(new int[] { 7 }, old));
		// DB 9 appears on no line, so nothing blocks it.
		assertTrue(DataUtility.checkTestOK(new int[] { 9 }, old));

		JSONArray visits = new JSONArray(IO_Util.transformLog(old, ctx));
		assertEquals(2, visits.length()); // yesterday's test, then the two of today
		JSONObject today = visits.getJSONObject(1);
		// Seconds become milliseconds: the visit is dated by its earlier test, (t - 60) * 1000.
		assertEquals((t - 60) * 1000, today.getLong("date"));
		assertEquals(2, today.getJSONArray("tests").length());
		// transformLog also leaves the same JSON in the external log file of user 4.
		assertEquals(visits.toString(), FS_Utility.fileGetContentExternal(IO_Util.generateLogFilename(4), ctx));

		try {
			// "gestern" is not a number of seconds, so decoding must throw; fail() runs only if it
			// does not.
			IO_Util.decodeLog("gestern;7;Organe");
			fail();
		} catch (JSONException expected) {
		}
	}
}
