/*
 * Before each test, user() makes user 3 current and writeLog puts a two-visit JSON log in that
 * user's log file. Each test then builds ExtendedLogviewActivity, clicks its controls, and uses
 * readLog to check what was saved to the file. ServiceRule runs AsyncTasks inline, so idling the
 * main looper completes posted work such as deletions and PDF creation before the file is read.
 * After each test the rule also resets the static module state. writeLog and readLog are static
 * and package-visible, so they can be used without an instance.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.ServiceRule;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The jobs of the extended log on a log file as the tests write it. */
@RunWith(RobolectricTestRunner.class)
public class ExtendedLogviewActivityTest {
	@Rule
	public final ServiceRule service = new ServiceRule();
	/**
	 * The log file name comes from this id through IO_Util.generateLogFilename, and user() makes a
	 * user with the same id current, so the activity opens the file that writeLog wrote.
	 */
	static final int USER = 3;
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Two visits, as the test screen logs them with the stand-in's DBs: three days ago
	 * "Mineralstoffe" (image old.jpg); now "Organe" (test id 4711, image a.jpg) and then
	 * "Mineralstoffe" with two results (images [b.jpg]).
	 */
	static JSONArray writeLog(Context ctx) throws Exception {
		// Visit dates are in milliseconds and test times in seconds, hence now versus now / 1000;
		// for example, the old visit is now − 259,200,000 ms and its test is now/1000 − 259,200 s.
		long now = System.currentTimeMillis();
		// Array order matters to the tests: index 0 is the old visit and index 1 the recent one,
		// whose tests are 0 "Organe" and 1 "Mineralstoffe".
		JSONArray log = new JSONArray()
				.put(visit(now - 3L * 24 * 3600 * 1000, new JSONArray()
						.put(test(now / 1000 - 3 * 24 * 3600, "Mineralstoffe", 102, 0, "img/old.jpg", "Magnesium"))))
				.put(visit(now - 10 * 60000, new JSONArray()
						.put(test(now / 1000 - 540, "Organe", 101, 4711, "img/a.jpg", "Herz", "Leber"))
						.put(test(now / 1000 - 300, "Mineralstoffe", 102, 0, new JSONArray().put("img/b.jpg"), "Magnesium", "Zink"))));
		FS_Utility.filePutContentExternal(log.toString(), IO_Util.generateLogFilename(USER), false, ctx);
		return log;
	}

	private static JSONObject visit(long date, JSONArray tests) throws Exception {
		// Each visit starts with an empty comment_text and comment_type 0, so a save that is
		// refused leaves "" visible in the file.
		return new JSONObject().put("date", date).put("tests", tests).put("comment_text", "").put("comment_type", 0);
	}

	/** The results are the DB's first entries, item ids dbID * 10 + 1, + 2. */
	private static JSONObject test(long time, String dbs, int dbID, long id, Object img, String... results) throws Exception {
		JSONArray res = new JSONArray();
		// Item ids follow dbID * 10 + position + 1; for example, DB 102 with "Magnesium" and
		// "Zink" gives 1021 and 1022.
		for (int i = 0; i < results.length; i++)
			res.put(new JSONObject().put("db_id", dbID).put("item_id", dbID * 10 + i + 1).put("title", results[i]));
		// db_IDs is stored as a string, and img is either a single path or a JSONArray of paths,
		// so the log holds both shapes.
		JSONObject test = new JSONObject().put("time", time).put("text", "").put("DBs", dbs).put("db_IDs", "" + dbID)
				.put("res", res).put("img", img);
		// "ID" is set only when id > 0; the Mineralstoffe tests pass 0 and so have no test id.
		return id > 0 ? test.put("ID", id) : test;
	}

	static JSONArray readLog(Context ctx) throws Exception {
		return new JSONArray(FS_Utility.fileGetContentExternal(IO_Util.generateLogFilename(USER), ctx));
	}

	/**
	 * Creates an empty file at a log image path under the external dir, so the delete test can
	 * check exists(); the assertion fails if the file is already there.
	 */
	private File image(String path) throws Exception {
		File f = new File(FS_Utility.getExternalDir(ctx), path);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		return f;
	}

	@Before
	public void user() throws Exception {
		// Config.offline is static, so it is set here for every test.
		Config.offline = false;
		DataSingleton.get().currentUser = new User(USER, User.Type.HUMAN, "Anna", "Muster");
		writeLog(ctx);
	}

	private static String text(ExtendedLogviewActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void visitsAndTheirTestsAreBrowsed() {
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		ListView visits = (ListView) act.findViewById(R.id.lv_visits);
		// The list shows the recent visit first: row 0 ends with the count text for its 2 tests.
		assertEquals(2, visits.getAdapter().getCount());
		assertTrue(((TextView) visits.getAdapter().getView(0, null, visits)).getText().toString().endsWith(act.getString(R.string.visit_tests, 2)));

		// the newest visit opens on its last test
		assertEquals("Mineralstoffe", text(act, R.id.tv_DBs));
		GridLayout grid = (GridLayout) act.findViewById(R.id.gl_results);
		// The grid keeps two children per result, the title at an even index and its toggle at the
		// odd index after it, so 0 and 2 are the titles.
		assertEquals("Magnesium", ((TextView) grid.getChildAt(0)).getText().toString());
		assertEquals("Zink", ((TextView) grid.getChildAt(2)).getText().toString());
		// From the shown last test, next steps back to the earlier "Organe" test of the same
		// visit.
		act.findViewById(R.id.btn_next).performClick();
		assertEquals("Organe", text(act, R.id.tv_DBs));

		shadowOf(visits).performItemClick(1);
		assertEquals("Mineralstoffe", text(act, R.id.tv_DBs));
		// Item 1 is the old visit, which has one result, so the grid halves to 1.
		assertEquals(1, grid.getChildCount() / 2);
	}

	@Test
	public void reportTagsAndCommentAreSaved() throws Exception {
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		act.findViewById(R.id.btn_tab_comment).performClick();
		((EditText) act.findViewById(R.id.et_report)).setText("Leber entlastet");
		act.findViewById(R.id.btn_saveLog).performClick(); // a report needs a tag
		// Index 1 is the recent visit, whose report is what was edited.
		assertEquals("", readLog(ctx).getJSONObject(1).getString("comment_text"));

		((CheckBox) act.findViewById(R.id.cb_tag_lab)).setChecked(true);
		((CheckBox) act.findViewById(R.id.cb_tag_medication)).setChecked(true);
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_saveLog).getVisibility());
		act.findViewById(R.id.btn_saveLog).performClick();
		JSONObject visit = readLog(ctx).getJSONObject(1);
		assertEquals("Leber entlastet", visit.getString("comment_text"));
		// Tags are saved as a bit mask: lab and medication give 4 | 8 = 12.
		assertEquals(4 | 8, visit.getInt("comment_type"));

		// the shown test's comment: the first click unlocks the field, the second saves
		act.findViewById(R.id.btn_tab_tests).performClick();
		act.findViewById(R.id.btn_saveComment).performClick();
		((EditText) act.findViewById(R.id.et_comment)).setText("nach dem Essen ");
		act.findViewById(R.id.btn_saveComment).performClick();
		// After the save the field is locked again, and the trailing space of the input is trimmed
		// before storing.
		assertFalse(act.findViewById(R.id.et_comment).isEnabled());
		assertEquals("nach dem Essen", readLog(ctx).getJSONObject(1).getJSONArray("tests").getJSONObject(1).getString("comment"));
	}

	@Test
	public void pdfTogglesMarkResultsAndTests() throws Exception {
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		GridLayout grid = (GridLayout) act.findViewById(R.id.gl_results);
		((ToggleButton) grid.getChildAt(3)).performClick(); // "Zink" out of the PDF
		JSONObject test = readLog(ctx).getJSONObject(1).getJSONArray("tests").getJSONObject(1);
		// Excluding a result marks only that result with an "ex" key; the other result stays
		// unmarked.
		assertTrue(test.getJSONArray("res").getJSONObject(1).has("ex"));
		assertFalse(test.getJSONArray("res").getJSONObject(0).has("ex"));

		act.findViewById(R.id.tb_pdf).performClick(); // the whole test out
		// With the whole test excluded, the result toggles are disabled.
		assertFalse(grid.getChildAt(1).isEnabled());
		assertTrue(readLog(ctx).getJSONObject(1).getJSONArray("tests").getJSONObject(1).has("ex"));
		// A second click undoes it, removing "ex" and enabling the toggles again.
		act.findViewById(R.id.tb_pdf).performClick();
		assertFalse(readLog(ctx).getJSONObject(1).getJSONArray("tests").getJSONObject(1).has("ex"));
		assertTrue(grid.getChildAt(1).isEnabled());
	}

	@Test
	public void aTestAndAVisitAreDeletedWithTheirImages() throws Exception {
		// These paths match the img entries of writeLog, so the deletes have real files to remove.
		File a = image("img/a.jpg"), b = image("img/b.jpg"), old = image("img/old.jpg");
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();

		act.findViewById(R.id.btn_deleteLog).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "1": this test
		// Idling lets the posted deletion finish before the file is read.
		shadowOf(Looper.getMainLooper()).idle();
		JSONArray tests = readLog(ctx).getJSONObject(1).getJSONArray("tests");
		assertEquals(1, tests.length());
		assertEquals("Organe", tests.getJSONObject(0).getString("DBs"));
		// Only the deleted test's image b.jpg goes; the Organe image stays, and Organe becomes the
		// shown test.
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertEquals("Organe", text(act, R.id.tv_DBs));

		ListView visits = (ListView) act.findViewById(R.id.lv_visits);
		// Long-clicks position 1, the old visit.
		visits.getOnItemLongClickListener().onItemLongClick(visits, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JSONArray log = readLog(ctx);
		// Only the recent visit is left, now at index 0.
		assertEquals(1, log.length());
		assertEquals("Organe", log.getJSONObject(0).getJSONArray("tests").getJSONObject(0).getString("DBs"));
		// Deleting the visit removes its image old.jpg, but not a.jpg from the visit that remains.
		assertFalse(old.exists());
		assertTrue(a.exists());
	}

	@Test
	public void aBuyableTestOpensTheBuyPage() throws Exception {
		// Only DB 101 ("Organe") is buyable, and only the Organe test carries an id (4711), so the
		// buy button shows just for that test.
		DataSingleton.get().setDBs(new DB[] { new DB(new JSONObject("{\"id\":101,\"title\":\"Organe\",\"buyable\":\"1\"}")),
				new DB(new JSONObject("{\"id\":102,\"title\":\"Mineralstoffe\",\"buyable\":\"0\"}")) });
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		assertEquals(View.GONE, act.findViewById(R.id.btn_buyResult).getVisibility()); // no test id, DB not buyable
		// Steps to the Organe test, which has both a test id and a buyable DB.
		act.findViewById(R.id.btn_next).performClick();
		act.findViewById(R.id.btn_buyResult).performClick();
		Intent web = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The web page gets the button id as its task and the test id as an extra.
		assertEquals(R.id.btn_buyResult, web.getIntExtra("task", 0));
		assertEquals(4711L, web.getLongExtra(WebViewActivity.EXTRA_TEST_ID, 0));
		// The DB list lives in the shared singleton and is emptied so later tests see no DBs.
		DataSingleton.get().setDBs(new DB[0]);
	}

	@Test
	public void anOldFormLogIsShownAndStoredInTheNewForm() throws Exception {
		long t = System.currentTimeMillis() / 1000 - 60;
		// An old-form log is a semicolon line: time in seconds, DB id, DB name, extra text.
		FS_Utility.filePutContentExternal(t + ";101;Organe;nüchtern\n", IO_Util.generateLogFilename(USER), false, ctx);
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		assertEquals("Organe", text(act, R.id.tv_DBs));
		assertEquals("nüchtern", text(act, R.id.tv_extratext));
		// After opening, the file holds JSON with the same time in seconds.
		assertEquals(t, readLog(ctx).getJSONObject(0).getJSONArray("tests").getJSONObject(0).getLong("time"));
	}

	@Test
	public void theVisitPdfIsMadeOpenedMailedAndDeleted() throws Exception {
		ExtendedLogviewActivity act = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		// Signs in through ServiceRule before the PDF is made.
		service.signIn(act);
		((ToggleButton) ((GridLayout) act.findViewById(R.id.gl_results)).getChildAt(3)).performClick(); // not "Zink"
		act.findViewById(R.id.btn_tab_pdf).performClick();
		act.findViewById(R.id.btn_pdf).performClick();
		// Idling completes the PDF job so the open button's state and the file can be checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(act.findViewById(R.id.btn_open_pdf).isEnabled());
		File pdf = IO_Util.getPDF(USER, readLog(ctx).getJSONObject(1).getLong("date"), ctx);
		// ISO_8859_1 maps every byte to one char, so the binary PDF can be searched as text.
		String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith("%PDF") && content.contains("Magnesium") && !content.contains("Zink"));
		// Leaving Zink out of the PDF changes only the PDF: the log still holds both results.
		assertEquals(2, readLog(ctx).getJSONObject(1).getJSONArray("tests").getJSONObject(1).getJSONArray("res").length());

		act.findViewById(R.id.btn_open_pdf).performClick();
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The view URI resolves through the content resolver to the same file, checked by
		// comparing sizes.
		try (InputStream in = ctx.getContentResolver().openInputStream(view.getData())) {
			assertEquals(pdf.length(), in.available());
		}

		act.findViewById(R.id.btn_send_pdf).performClick();
		Intent mail = shadowOf(act).getNextStartedActivity();
		// The mail intent is fed to an EmailActivity to check what it would send.
		EmailActivity email = Robolectric.buildActivity(EmailActivity.class, mail).create().get();
		Intent send = shadowOf(email).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The attachment is the same URI the view intent opened.
		assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

		act.findViewById(R.id.btn_delete_pdf).performClick();
		// Deleting removes the file and disables the open button again.
		assertFalse(pdf.exists());
		assertFalse(act.findViewById(R.id.btn_open_pdf).isEnabled());
	}
}
