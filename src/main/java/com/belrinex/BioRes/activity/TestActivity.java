/*
 * Runs one test. onCreate fixes the test type and, for types without fixed DBs, lists
 * DataSingleton's DBs for picking. startTest checks the DB set, connectivity, sign-in and the
 * recent-test rule, then reuses the batch photo or asks the camera app for a new one. runTest
 * either evaluates offline from cached entries or sends the photo and DB ids as TASK_TEST, which
 * onFinishedRequest evaluates. onResults writes the log and shows the results with per-row
 * checkboxes; for a GROUP sub-test it also returns testIndex for the batch loop. continueAfterTest
 * passes the chosen results on to the send flow.
 */
package com.belrinex.BioRes.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.AppFileProvider;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one test of the type in the "test_type" extra ("testIndex" is the short index of the
 * sub-test within a GROUP batch, started with request 101). The test photo comes from the camera
 * app; with it and the DBs the service answers (FlowController.evaluateOnlineTest), or with
 * Config.offline the results are picked from the cached DB entries (evaluateOfflineTest). The
 * test goes into the current user's log; its results are shown in lv_results and the chosen ones
 * go to a checklist.
 */
public class TestActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/** Request code of the camera app; differs from the other request codes and tasks. */
	static final int REQUEST_PHOTO = 121;
	/**
	 * Answer handled in onFinishedRequest as the delivery of a music file for the send
	 * configuration.
	 */
	private static final byte TASK_MUSIC = 24;
	/**
	 * Fixed DB id that getTestDBs uses for a LIGHT test.
	 */
	static final int LIGHT_DB = 8885;
	/**
	 * Fixed DB id that getTestDBs uses for an ORGON test.
	 */
	static final int ORGON_DB = 52785;
	/** Entries an offline test picks from each DB. */
	private static final int OFFLINE_RESULTS_PER_DB = 3;

	/** Photo of the batch's first sub-test, reused while Modules.BatchTestMod.useAutoFoto holds. */
	private static File batchPhoto = null;

	private TestType type;
	private short testIndex;
	/**
	 * Set only for the types with a pick list; index i matches row i of dbList. It stays null for
	 * LIGHT, ORGON, QUICK and GROUP, whose getTestDBs branches never read it.
	 */
	private DB[] dbs;
	private ListView dbList;
	/**
	 * Comma-separated ids of the running test, built in startTest. runTest, the offline pick,
	 * evaluateOnlineTest and writeLog all read it.
	 */
	private String dbIDs = "";
	/**
	 * Kept across recreation under the "photo" state key, so onActivityResult still finds the file
	 * if the screen was rebuilt while the camera app was open.
	 */
	private File photo;
	/**
	 * Created fresh in each runTest; the evaluate calls and writeLog fill it before it goes into
	 * the user's log.
	 */
	private JSONObject testLog;
	private Result[] results;
	/**
	 * One flag per row of results, all true when the list is first shown; the row checkboxes write
	 * into it.
	 */
	private boolean[] chosen;
	/**
	 * The checked results. They are kept in a field because the checklist callback and the
	 * TASK_MUSIC answer use them after continueAfterTest returns.
	 */
	private Result[] sendResults;

	/** Neutral button of the error popups: leaves the test (a GROUP run reports an abort). */
	public final DialogInterface.OnClickListener backToMainScreenListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			// For a GROUP run, any result other than RESULT_OK makes
			// SelectUserMed.onBatchIterationDone end the batch.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		type = getTestType();
		// A null type falls back to a self test, which uses the pick list.
		if(type == null) type = TestType.SELF;
		// -1 outside a batch; the GROUP branch of getTestDBs then yields no DB.
		testIndex = getIntent().getShortExtra("testIndex", (short) -1);
		// Restores the path written by onSaveInstanceState.
		if(savedInstanceState != null && savedInstanceState.getString("photo") != null)
			photo = new File(savedInstanceState.getString("photo"));

		((TextView) findViewById(R.id.tv_testHead)).setText(getTypeLabel());
		findViewById(R.id.btn_startTest).setOnClickListener(this);
		findViewById(R.id.btn_continue).setOnClickListener(this);
		((ListView) findViewById(R.id.lv_results)).setOnItemClickListener(this);

		// The types without fixed DBs test the DBs picked here.
		if(type != TestType.LIGHT && type != TestType.ORGON && type != TestType.QUICK && type != TestType.GROUP)
		{
			dbs = DataSingleton.get().getDBs();
			String[] titles = new String[dbs.length];
			for(int i = 0; i < dbs.length; i++)
				titles[i] = dbs[i].getTitle();
			dbList = (ListView) findViewById(R.id.lv_dbs);
			dbList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			dbList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
			// Pre-checks rows from each DB's selected flag, so a selection made on other screens
			// carries over.
			for(int i = 0; i < dbs.length; i++)
				dbList.setItemChecked(i, dbs[i].isSelected());
			dbList.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_pickDBs).setVisibility(View.VISIBLE);
		}

		// Autorun sub-tests of a batch start without a click.
		if(savedInstanceState == null && type == TestType.GROUP && DataSingleton.get().currentBatch >= 0
				&& Modules.BatchTestMod.autorunSubTests(this))
			startTest();
	}

	private String getTypeLabel()
	{
		switch(type)
		{
			case OBJECT: return getString(R.string.object_test);
			case QUICK: return getString(R.string.quick_test);
			case LIGHT: return getString(R.string.lightTest);
			case ORGON: return getString(R.string.orgonTest);
			case MUSIC: return getString(R.string.musicTest);
			// The label depends on Features.hasSerialTest.
			case GROUP: return getString(Features.hasSerialTest() ? R.string.serial_test : R.string.group_test);
			default: return getString(R.string.self_test);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(Const.backToSelection)
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(photo != null)
			outState.putString("photo", photo.getAbsolutePath());
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_startTest:
				startTest();
				break;
			case R.id.btn_continue:
				continueAfterTest();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The server's test_msg footer has no result behind it.
		if(results != null && position < results.length)
			FlowController.showResultDetails(this, results[position]);
	}

	/** The DBs of this test: fixed for LIGHT, ORGON, QUICK and the batch's sub-test, else the ones picked. */
	private int[] getTestDBs()
	{
		switch(type)
		{
			case LIGHT:
				return new int[] { LIGHT_DB };
			case ORGON:
				return new int[] { ORGON_DB };
			case QUICK:
				return new int[] { App.quickTestID };
			case GROUP:
				DataSingleton ds = DataSingleton.get();
				if(ds.currentBatch < 0 || ds.currentBatch >= ds.batches.length) return new int[0];
				int[] batch = ds.batches[ds.currentBatch].getDBs();
				// For example, a batch {a, b, c} with testIndex 1 tests only b. An out-of-range
				// index gives an empty array, which startTest reports as no DB selected.
				return testIndex >= 0 && testIndex < batch.length ? new int[] { batch[testIndex] } : new int[0];
			default:
				// Copies the row checks back into the DB objects first, so the pick is also kept
				// for later screens.
				SparseBooleanArray checked = dbList.getCheckedItemPositions();
				for(int i = 0; i < dbs.length; i++)
					dbs[i].setSelected(checked.get(i));
				// IO_Util.generateDB_IDList gets the type and testIndex along with the flagged
				// DBs.
				return IO_Util.generateDB_IDList(dbs, type, testIndex);
		}
	}

	private void startTest()
	{
		int[] ids = getTestDBs();
		if(ids.length == 0)
		{
			Toast.makeText(getApplicationContext(), R.string.no_db_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		// The checks run in order: connection, then session id, then the recent-test rule. Offline
		// mode skips the first two.
		if(!Config.offline && !NetworkUtility.isOnline(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
			return;
		}
		if(!Config.offline && DataSingleton.get().SID.isEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
			return;
		}
		try
		{
			// A false answer shows the "tested recently" alert and stops the test. If the user
			// file cannot be read, the IOException is only logged and the test goes on.
			if(!DataUtility.checkTestOK(ids, FS_Utility.getCurrentUserFileContent(this)))
			{
				new android.app.AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.tested_recently)
						.setNeutralButton(R.string.OK, null).show();
				return;
			}
		}
		catch(IOException e)
		{
			DebugUtility.logException(e);
		}
		StringBuilder list = new StringBuilder();
		// For example, ids {12, 40} give "12,40".
		for(int id : ids)
			list.append(list.length() > 0 ? "," : "").append(id);
		dbIDs = list.toString();

		// The batch photo is reused only while the module allows it and the file still exists;
		// otherwise a new photo is taken.
		if(Modules.BatchTestMod.useAutoFoto(this) && batchPhoto != null && batchPhoto.exists())
		{
			photo = batchPhoto;
			runTest();
		}
		else
			takePhoto();
	}

	public static File getPhotoDir(Context ctx)
	{
		File dir = new File(FS_Utility.getExternalDir(ctx), "images");
		if(!dir.exists() && !dir.mkdirs())
			DebugUtility.logError("mkdirs failed");
		return dir;
	}

	/** The camera app writes the photo into the app's images folder. */
	private void takePhoto()
	{
		// The file name joins the user id and the current milliseconds, so each test gets its own
		// file. The camera app writes into it through the provider URI, which needs the write and
		// read grant flags below.
		photo = new File(getPhotoDir(this), DataSingleton.get().currentUser.getID() + "_" + new Date().getTime() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppFileProvider.getPhotoUri(photo));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			startActivityForResult(intent, REQUEST_PHOTO);
		}
		catch(ActivityNotFoundException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.no_camera, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes go to the superclass unchanged.
		if(requestCode != REQUEST_PHOTO)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancelled camera or an empty file ends here. The start button stays available for
		// another try.
		if(resultCode != RESULT_OK || photo == null || photo.length() == 0)
		{
			Toast.makeText(getApplicationContext(), R.string.no_photo, Toast.LENGTH_LONG).show();
			return;
		}
		// Remembering a GROUP photo lets later sub-tests of the batch reuse it through
		// useAutoFoto.
		if(type == TestType.GROUP)
			batchPhoto = photo;
		runTest();
	}

	private void runTest()
	{
		byte[] bytes;
		try
		{
			// The same bytes serve as the seed of the offline pick and as the upload of the online
			// test.
			bytes = FS_Utility.getFile(new FileInputStream(photo), true);
		}
		catch(IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show();
			return;
		}
		testLog = new JSONObject();
		if(Config.offline)
		{
			results = pickOfflineResults(bytes);
			// When evaluation fails, results is set back to null, which onItemClick checks before
			// opening details.
			if(FlowController.evaluateOfflineTest(testLog, this, results))
				onResults();
			else
				results = null;
			return;
		}
		// Disabled while the request runs and enabled again in onFinishedRequest, so the test
		// cannot be sent twice.
		findViewById(R.id.btn_startTest).setEnabled(false);
		new NetworkUtility(NetworkUtility.TASK_TEST).setDialog(PopupController.getProgressDialog(this))
				.setInputData(bytes).execute(type.name(), dbIDs);
	}

	/**
	 * Up to OFFLINE_RESULTS_PER_DB entries of each tested DB's cached copy, picked by a hash of the
	 * photo and the DB id, so that the same photo and DBs give the same results.
	 */
	private Result[] pickOfflineResults(byte[] photoBytes)
	{
		ArrayList<Result> picked = new ArrayList<Result>();
		// The hash covers the photo's content, and the shuffle seed mixes it with the DB id. For
		// example, hash 100 and id 7 give seed 3107, and the same photo always gives the same
		// order.
		int hash = Arrays.hashCode(photoBytes);
		for(int id : DataUtility.parseList(dbIDs, ","))
		{
			DB db = DataSingleton.get().getDBbyID(id);
			JSONArray entries = db == null ? null : db.getEntries();
			// DBs that are unknown or have no cached entries contribute nothing.
			if(entries == null) continue;

			List<Integer> order = new ArrayList<Integer>();
			for(int i = 0; i < entries.length(); i++)
				order.add(i);
			Collections.shuffle(order, new Random(31L * hash + id));
			// Takes at most three per DB: a DB with 2 entries gives 2 results, one with 10 gives
			// 3.
			for(int i = 0; i < Math.min(OFFLINE_RESULTS_PER_DB, order.size()); i++)
			{
				JSONObject e = entries.optJSONObject(order.get(i));
				// A non-object entry is skipped without a replacement, so that DB contributes one
				// fewer result.
				if(e == null) continue;
				// The "send" and "potenz" flags count as set when stored as the string "1" or as
				// JSON true.
				picked.add(new Result(id, e.optInt("item_id"), e.optString("title"), e.optString("subtitle"),
						e.optString("text"), e.optString("group"), e.optString("url"), e.optString("source"),
						e.optString("description"), "1".equals(e.optString("send")) || e.optBoolean("send"),
						"1".equals(e.optString("potenz")) || e.optBoolean("potenz"), e.optString("potency"),
						null, null, "", "", null, new Date()));
			}
		}
		return picked.toArray(new Result[0]);
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		if(task == NetworkUtility.TASK_TEST)
		{
			// Enabled again before the result is checked, so a failed request can be retried.
			findViewById(R.id.btn_startTest).setEnabled(true);
			// null: NetworkUtility already reported the error.
			if(success == null) return;
			// A null answer is passed on as an empty string.
			results = FlowController.evaluateOnlineTest(testLog, this, data == null ? "" : data.toString(), dbIDs);
			// A null return means the evaluation failed; the screen then stays as it is.
			if(results != null)
				onResults();
		}
		else if(task == TASK_MUSIC)
		{
			// The music file is delivered as a Bundle with "file" and "length".
			if(success != null && success && data instanceof Bundle)
			{
				Intent intent = new Intent(getApplicationContext(), SendConfigActivity.class);
				intent.putExtras((Bundle) data);
				intent.putExtra(SendConfigActivity.EXTRA_RESULTS, sendResults);
				intent.putExtra("test_type", TestType.MUSIC);
				startActivity(intent);
			}
		}
	}

	private void onResults()
	{
		// The log is written first, so the test is stored even if the user leaves without
		// continuing.
		writeLog();

		findViewById(R.id.btn_startTest).setVisibility(View.GONE);
		findViewById(R.id.tv_pickDBs).setVisibility(View.GONE);
		findViewById(R.id.lv_dbs).setVisibility(View.GONE);
		Button next = (Button) findViewById(R.id.btn_continue);
		next.setVisibility(View.VISIBLE);
		// continueAfterTest branches on the same Features.showTestResults check.
		if(Features.showTestResults(this))
			showResults();

		if(type == TestType.GROUP)
		{
			Intent resultIntent = new Intent();
			// onBatchIterationDone starts the sub-test at testIndex + 1 from this value.
			resultIntent.putExtra("testIndex", testIndex);
			setResult(RESULT_OK, resultIntent);
			// With autorun the screen closes at once, so the batch moves on without a click.
			if(Modules.BatchTestMod.autorunSubTests(this))
				finish();
			else
				next.setText(R.string.next);
		}
	}

	private void showResults()
	{
		chosen = new boolean[results.length];
		Arrays.fill(chosen, true);
		ListView lv = (ListView) findViewById(R.id.lv_results);
		lv.setAdapter(new ArrayAdapter<Result>(this, 0, results)
		{
			@Override
			public View getView(final int position, View row, ViewGroup parent)
			{
				if(row == null)
					row = getLayoutInflater().inflate(R.layout.listitem_result, parent, false);
				((TextView) row.findViewById(R.id.tv_result)).setText(results[position].getTitle());
				CheckBox cb = (CheckBox) row.findViewById(R.id.cb_result);
				// Rows are recycled, so the old listener is detached first. Otherwise setChecked
				// would fire it and write into the chosen slot of the row's previous position.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(chosen[position]);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						chosen[position] = isChecked;
					}
				});
				return row;
			}
		});
		lv.setVisibility(View.VISIBLE);
	}

	private void continueAfterTest()
	{
		// A GROUP sub-test already set its result in onResults, so continuing just returns to the
		// batch loop.
		if(type == TestType.GROUP)
		{
			finish();
			return;
		}
		if(!Features.showTestResults(this))
		{
			// The results are not shown: FlowController goes straight to the send configuration.
			afterSendExplanation(FlowController.getOnSendExplanation(this, results));
			return;
		}
		ArrayList<Result> list = new ArrayList<Result>();
		// Keeps the results' order, so sendResults[0] is the first chosen row.
		for(int i = 0; i < results.length; i++)
			if(chosen[i]) list.add(results[i]);
		if(list.isEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_SHORT).show();
			return;
		}
		sendResults = list.toArray(new Result[0]);

		if(type == TestType.MUSIC)
		{
			// The first chosen result's item id goes along with all chosen results and the current
			// testID.
			afterSendExplanation(FlowController.getOnSendExplanationAfterMusicTest(this, sendResults[0].getItemID(),
					sendResults, DataSingleton.get().testID));
			return;
		}
		// Other types ask for a checklist first; the send explanation follows only once a list is
		// picked.
		PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener()
		{
			@Override
			public void onListSelected(byte listID)
			{
				Toast.makeText(getApplicationContext(), R.string.added_to_checklist, Toast.LENGTH_SHORT).show();
				afterSendExplanation(FlowController.getOnSendExplanation(TestActivity.this, sendResults, listID));
			}
		});
	}

	/**
	 * Adds the test to the last visit of the current user's log while DataUtility.isLastEntryUsable
	 * holds, else to a new visit; the form is the one ExtendedLogviewActivity reads.
	 */
	private void writeLog()
	{
		if(DataSingleton.get().currentUser == null) return;
		String filename = IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID());
		try
		{
			// Stored in seconds, whereas the new visit's "date" below is stored in milliseconds.
			testLog.put("time", new Date().getTime() / 1000L);
			String extra = DataSingleton.get().extraText;
			testLog.put("text", extra == null ? "" : extra);
			testLog.put("DBs", getDBNames());
			testLog.put("db_IDs", dbIDs);
			testLog.put("img", FS_Utility.getRelativePath(photo, this));

			JSONArray log = LogviewActivity.readLog(this);

			ExtendedLogEntry visit = null;
			if(log.length() > 0)
			{
				visit = new ExtendedLogEntry(log.getJSONObject(log.length() - 1));
				// A last visit without a tests array, or one DataUtility.isLastEntryUsable
				// rejects, starts a new visit.
				if(visit.getTests() == null || !DataUtility.isLastEntryUsable(visit))
					visit = null;
			}
			if(visit == null)
			{
				// comment_type 1 tags the visit as a test.
				JSONObject json = new JSONObject().put("date", new Date().getTime()).put("tests", new JSONArray().put(testLog))
						.put("comment_text", "").put("comment_type", 1);
				log.put(json);
			}
			else
			{
				visit.getTests().put(testLog);
				visit.updateLastChange();
				// The updated visit replaces the last element, so the log does not grow by one.
				log.put(log.length() - 1, visit.toJSON());
			}
			// The whole log is written back; a false return shows the save error.
			if(!FS_Utility.filePutContentExternal(log.toString(), filename, false, this))
				Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
		catch(JSONException | IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
	}

	private String getDBNames()
	{
		StringBuilder names = new StringBuilder();
		for(int id : DataUtility.parseList(dbIDs, ","))
		{
			DB db = DataSingleton.get().getDBbyID(id);
			// Ids without a known DB are left out of the names.
			if(db == null) continue;
			if(names.length() > 0) names.append(", ");
			names.append(db.getTitle());
		}
		return names.toString();
	}

	/** Index of the first back camera (0 when there is none); used for the scale info. */
	@SuppressWarnings("deprecation")
	public byte getFirstFotoCamIndex()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(byte i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				return i;
		}
		return 0;
	}
}
