package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.IOException;

import org.json.JSONException;

/**
 * User selection under client management (SelectUserActivity sets no layout then): a plain list
 * of the clients. Also runs the iterations of a GROUP batch test.
 */
public class SelectUserMed extends SelectUserActivity implements View.OnClickListener
{
	private boolean ownLayout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isFinishing() || !Modules.clientManagement.isActivated()) return;

		ownLayout = true;
		setContentView(R.layout.activity_select_user_med);
		setTitle(R.string.d2_select_client);
		((ListView) findViewById(R.id.lv_d2_items)).setOnItemClickListener(this);
		findViewById(R.id.btn_d2_action).setOnClickListener(this);
		((android.widget.Button) findViewById(R.id.btn_d2_action)).setText(R.string.back);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(!ownLayout) return;
		try
		{
			User[] read = IO_Util.readUsers(this);
			users = read == null ? new User[0] : read;
		}
		catch(IOException | JSONException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
		}
		String[] names = new String[users.length];
		for(int i = 0; i < users.length; i++)
			names[i] = users[i].getFullName();
		((ListView) findViewById(R.id.lv_d2_items)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(!ownLayout)
		{
			super.onItemClick(parent, view, position, id);
			return;
		}
		changeUser(DataSingleton.get().currentUser, users[position]);
	}

	@Override
	public void onClick(View v)
	{
		if(ownLayout)
			onBackPressed();
		else
			super.onClick(v);
	}

	/**
	 * Result of one GROUP test run (request 101). With RESULT_OK the next sub-test of the batch
	 * (one per DB of the batch) is started from act; otherwise, or after the last one, the batch ends.
	 */
	static void onBatchIterationDone(int resultCode, Intent data, BaseActivity act, Object x, boolean flag)
	{
		DataSingleton ds = DataSingleton.get();
		short next = data == null ? -1 : (short) (data.getShortExtra("testIndex", (short) -1) + 1);

		if(resultCode == Activity.RESULT_OK && next > 0 && ds.currentBatch >= 0 && ds.currentBatch < ds.batches.length
				&& next < ds.batches[ds.currentBatch].getDBs().length)
		{
			Intent batchIntent = new Intent(act.getApplicationContext(), TestActivity.class);
			batchIntent.putExtra("test_type", TestType.GROUP);
			batchIntent.putExtra("testIndex", next);
			act.startActivityForResult(batchIntent, 101);
		}
		else
		{
			ds.currentBatch = -1;
			ds.currentGroup = null;
		}
	}
}
