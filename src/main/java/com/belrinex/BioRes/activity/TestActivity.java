package com.belrinex.BioRes.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one test of the type in the "test_type" extra ("testIndex" is the short index within a
 * GROUP batch, started with request 101). The server answers with the raw test JSON, which
 * FlowController.evaluateOnlineTest turns into results; they are logged and shown in lv_results.
 */
public class TestActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/** NetworkUtility task of the online test: execute(testType name, dbIDs), data is the response String. */
	static final byte TASK_TEST = 3;
	private static final byte TASK_MUSIC = 24;

	private TestType type;
	private short testIndex;
	private String dbIDs = "";
	private JSONObject responded;
	private Result[] results;

	/** Neutral button of the error popups: leaves the test (a GROUP run reports an abort). */
	public final DialogInterface.OnClickListener backToMainScreenListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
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
		if(type == null) type = TestType.SELF;
		testIndex = getIntent().getShortExtra("testIndex", (short) -1);

		((TextView) findViewById(R.id.tv_d2_testHead)).setText(getString(R.string.d2_test_title) + " (" + type.name() + ")");
		findViewById(R.id.btn_d2_startTest).setOnClickListener(this);
		findViewById(R.id.btn_d2_continue).setOnClickListener(this);
		((ListView) findViewById(R.id.lv_results)).setOnItemClickListener(this);

		// Autorun sub-tests of a batch start without a click.
		if(savedInstanceState == null && type == TestType.GROUP && DataSingleton.get().currentBatch >= 0
				&& Modules.BatchTestMod.autorunSubTests(this))
			startTest();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(Const.backToSelection)
			finish();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_d2_startTest:
				startTest();
				break;
			case R.id.btn_d2_continue:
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

	private void startTest()
	{
		if(Config.offline)
		{
			Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			return;
		}
		if(!NetworkUtility.isOnline(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
			return;
		}
		if(DataSingleton.get().SID.isEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
			return;
		}
		dbIDs = IO_Util.generateDBList(DataSingleton.get().getDBs(), type, testIndex);
		findViewById(R.id.btn_d2_startTest).setEnabled(false);
		new NetworkUtility(TASK_TEST).setDialog(PopupController.getProgressDialog(this))
				.execute(type.name(), dbIDs);
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		if(task == TASK_TEST)
		{
			findViewById(R.id.btn_d2_startTest).setEnabled(true);
			// null: NetworkUtility already reported the error.
			if(success == null) return;
			if(!success)
			{
				PopupController.showBackToMainMenuPopup(this, getString(R.string.error_general));
				return;
			}
			responded = new JSONObject();
			results = FlowController.evaluateOnlineTest(responded, this, data == null ? "" : data.toString(), dbIDs);
			if(results == null) return;

			writeLog();
			showResults();

			if(type == TestType.GROUP)
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("testIndex", testIndex);
				setResult(RESULT_OK, resultIntent);
				if(Modules.BatchTestMod.autorunSubTests(this))
				{
					finish();
					return;
				}
			}
			findViewById(R.id.btn_d2_startTest).setVisibility(View.GONE);
			findViewById(R.id.btn_d2_continue).setVisibility(View.VISIBLE);
		}
		else if(task == TASK_MUSIC)
		{
			// The music file is delivered as a Bundle with "file" and "length".
			if(success != null && success && data instanceof Bundle)
			{
				Intent intent = new Intent(getApplicationContext(), SendConfigActivity.class);
				intent.putExtras((Bundle) data);
				intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
				intent.putExtra("test_type", TestType.MUSIC);
				startActivity(intent);
			}
		}
	}

	private void continueAfterTest()
	{
		if(type == TestType.GROUP)
		{
			finish();
			return;
		}
		Runnable next;
		if(type == TestType.MUSIC)
			next = FlowController.getOnSendExplanationAfterMusicTest(this, results[0].getItemID(), results, DataSingleton.get().testID);
		else
			next = FlowController.getOnSendExplanation(this, results);

		if(Config.skipSendExplanation)
			next.run();
		else
			showRules(next, "sendExpl");
	}

	private void showResults()
	{
		String[] titles = new String[results.length];
		for(int i = 0; i < results.length; i++)
			titles[i] = results[i].getTitle();
		ListView lv = (ListView) findViewById(R.id.lv_results);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	/** Appends the test to the current visit of the user's log (a new visit when the last one is too old). */
	private void writeLog()
	{
		if(DataSingleton.get().currentUser == null) return;
		String filename = IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID());
		try
		{
			responded.put("time", new Date().getTime() / 1000L);
			String extra = DataSingleton.get().extraText;
			responded.put("text", extra == null ? "" : extra);
			responded.put("DBs", getDBNames());
			responded.put("db_IDs", dbIDs);

			JSONArray log = new JSONArray();
			if(FS_Utility.fileExistsExternal(filename, this))
			{
				String raw = FS_Utility.fileGetContentExternal(filename, getApplicationContext());
				if(raw != null && !raw.isEmpty())
				{
					// Logs in the old format are converted first, as in ExtendedLogviewActivity.
					if(!raw.startsWith("["))
						raw = IO_Util.transformLog(raw, this);
					log = new JSONArray(raw);
				}
			}

			ExtendedLogEntry visit = null;
			if(log.length() > 0)
			{
				visit = new ExtendedLogEntry(log.getJSONObject(log.length() - 1));
				if(visit.getTests() == null || !DataUtility.isLastEntryUsable(visit))
					visit = null;
			}
			if(visit == null)
			{
				visit = new ExtendedLogEntry(new Date().getTime());
				visit.getTests().put(responded);
				log.put(visit.toJSON());
			}
			else
			{
				visit.getTests().put(responded);
				visit.updateLastChange();
				log.put(log.length() - 1, visit.toJSON());
			}
			if(!FS_Utility.filePutContentExternal(log.toString(), filename, false, this))
				Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
		catch(JSONException | IOException e)
		{
			e.printStackTrace();
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
	}

	private String getDBNames()
	{
		StringBuilder names = new StringBuilder();
		try
		{
			for(int id : DataUtility.parseList(dbIDs, ","))
			{
				DB db = DataSingleton.get().getDBbyID(id);
				if(db == null) continue;
				if(names.length() > 0) names.append(", ");
				names.append(db.getTitle());
			}
		}
		catch(NumberFormatException e)
		{
			DebugUtility.logException(e);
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
