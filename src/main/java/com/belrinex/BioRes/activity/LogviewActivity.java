package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.LogSaver;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.LogResult;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple log of the current user: all logged tests, newest first; a test's results are listed
 * below. A result's data is loaded with task 10: a click adds it to a checklist, a long click
 * shows its details.
 */
public class LogviewActivity extends AJAX_Activity implements View.OnClickListener, View.OnLongClickListener, LogSaver,
		AdapterView.OnItemClickListener
{
	private JSONArray log;
	/** The tests of all visits, newest first. */
	private final ArrayList<JSONObject> tests = new ArrayList<JSONObject>();
	private JSONObject currentTest;
	private LogResult resultToAdd;
	private boolean showDetails;
	private GridLayout grid;
	private final ArrayList<ToggleButton> toggles = new ArrayList<ToggleButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logview);
		setTitle(R.string.log_title);
		grid = (GridLayout) findViewById(R.id.gl_logResults);

		try
		{
			log = readLog(this);
			for(int v = log.length() - 1; v >= 0; v--)
			{
				JSONArray visitTests = log.getJSONObject(v).getJSONArray("tests");
				for(int t = visitTests.length() - 1; t >= 0; t--)
					tests.add(visitTests.getJSONObject(t));
			}
		}
		catch(IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		catch(JSONException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.log_data_flawed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if(tests.isEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.no_data_yet, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String[] labels = new String[tests.size()];
		for(int i = 0; i < labels.length; i++)
		{
			JSONObject test = tests.get(i);
			labels[i] = IO_Util.formatDateTime(this, new Date(test.optLong("time") * 1000L), TimeZone.getDefault().getID())
					+ "\n" + test.optString("DBs");
		}
		ListView lv = (ListView) findViewById(R.id.lv_logTests);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		currentTest = tests.get(position);
		JSONArray res = currentTest.optJSONArray("res");
		if(res == null)
			res = new JSONArray();
		generateList(res, DataUtility.getLogEntryVersion(currentTest), grid, this, this, toggles, currentTest.isNull("ex"));
		for(int i = 0; i < grid.getChildCount(); i++)
			if(!(grid.getChildAt(i) instanceof ToggleButton)) // a toggle's id is View.NO_ID, which is -1 too
				grid.getChildAt(i).setOnLongClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		loadResult(view, false);
	}

	@Override
	public boolean onLongClick(View view)
	{
		loadResult(view, true);
		return true;
	}

	private void loadResult(View view, boolean details)
	{
		// Result rows carry the id -(row + 1).
		if(view.getId() < 0 && currentTest != null)
		{
			showDetails = details;
			int itemIndex = -view.getId() - 1;
			try
			{
				resultToAdd = new LogResult(currentTest.getJSONArray("res").getJSONObject(itemIndex),
						DataUtility.getLogEntryVersion(currentTest));
				getCurrentDetails(this, resultToAdd);
			}
			catch(JSONException e)
			{
				DebugUtility.logException(e);
			}
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		if(task == 10 && currentTest != null)
		{
			addToList(success, this, resultToAdd, (Result) data, new Date(currentTest.optLong("time") * 1000L), showDetails);
			resultToAdd = null;
		}
	}

	/** Writes the log back after a PDF toggle changed a result. */
	@Override
	public void triggerSave()
	{
		try
		{
			if(!FS_Utility.filePutContentExternal(log.toString(),
					IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), false, this))
				Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
		catch(IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The current user's log (visits); an old-format log is converted and saved first.
	 */
	static JSONArray readLog(AbstractActivity act) throws IOException, JSONException
	{
		String raw = null;
		if(FS_Utility.fileExistsExternal(IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), act))
			raw = FS_Utility.getCurrentUserFileContent(act);
		if(raw == null || raw.isEmpty())
			return new JSONArray();
		return new JSONArray(raw.startsWith("[") ? raw : IO_Util.transformLog(raw, act));
	}

	/**
	 * Fills grid with one row per item of res: its title (view id -(index+1), clicks go to act when
	 * it is a View.OnClickListener) and, for object items (log version > 1), a toggle "include in
	 * PDF" that sets or removes "ex" and then calls saver.triggerSave().
	 */
	static void generateList(JSONArray res, byte logVersion, GridLayout grid, Activity act, final LogSaver saver,
			ArrayList<ToggleButton> toggles, boolean togglesEnabled)
	{
		toggles.clear();
		grid.removeAllViews();
		grid.setColumnCount(2);
		View.OnClickListener listener = act instanceof View.OnClickListener ? (View.OnClickListener) act : null;

		for(int i = 0; i < res.length(); i++)
		{
			final JSONObject item = logVersion > 1 ? res.optJSONObject(i) : null;
			TextView title = new TextView(act);
			title.setId(-(i + 1));
			title.setPadding(0, 8, 16, 8);
			title.setText(item != null ? item.optString("title") : res.optString(i));
			if(listener != null)
				title.setOnClickListener(listener);
			grid.addView(title);

			ToggleButton toggle = new ToggleButton(act);
			toggle.setTextOn(act.getString(R.string.pdf_toggle_on));
			toggle.setTextOff(act.getString(R.string.pdf_toggle_off));
			if(item == null)
			{
				// Version 1 items are plain strings and can't be marked.
				toggle.setVisibility(View.INVISIBLE);
			}
			else
			{
				toggle.setChecked(item.isNull("ex"));
				toggle.setEnabled(togglesEnabled);
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						try
						{
							if(isChecked)
								item.remove("ex");
							else
								item.put("ex", 1);
						}
						catch(JSONException e)
						{
							DebugUtility.logException(e);
						}
						saver.triggerSave();
					}
				});
				toggles.add(toggle);
			}
			grid.addView(toggle);
		}
	}

	/** Loads the details of a logged result (task 10); the answer reaches act.onFinishedRequest as a Result. */
	static void getCurrentDetails(AJAX_Activity act, LogResult r)
	{
		if(Config.offline)
		{
			Toast.makeText(act.getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			return;
		}
		new NetworkUtility((byte) 10).setDialog(PopupController.getProgressDialog(act))
				.execute("" + r.getDbID(), "" + r.getItemID());
	}

	/**
	 * Answer of task 10: offers the checklists and adds the loaded result, with what logResult logged
	 * of it at testTime, to the chosen one. showDetails opens the result's details instead.
	 * success null: the error was already shown.
	 */
	static void addToList(Boolean success, final BaseActivity act, final LogResult logResult, final Result result,
			final Date testTime, boolean showDetails)
	{
		if(success == null) return;
		if(!success || result == null)
		{
			Toast.makeText(act.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
			return;
		}
		if(showDetails)
		{
			FlowController.showResultDetails(act, result);
			return;
		}
		PopupController.showCheckListsDialog(act, new OnCheckListSelectedListener()
		{
			@Override
			public void onListSelected(byte listIndex)
			{
				DataSingleton.get().addToCheckList(listIndex, new Result[] { logResult.toResult(result, testTime) });
				Toast.makeText(act.getApplicationContext(), R.string.added_to_checklist, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
