package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.UserListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.IOException;

import org.json.JSONException;

/**
 * The user (client) selection while client management is active: SelectUserActivity sets up no
 * screen then, so this class builds it from SelectUserActivity's hooks and runs its
 * client-management branches (address rows for humans, the list refresh after deleting, no
 * select-user menu item). Without client management it is SelectUserActivity. Also runs the
 * iterations of a GROUP batch test (onBatchIterationDone).
 */
public class SelectUserMed extends SelectUserActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!Modules.clientManagement.isActivated() || isFinishing()) return;

		setUpScreen();
		setTitle(R.string.select_client);
		findViewById(R.id.btn_newPerson).setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.lv_people);
		if(Features.hasTestObjectUser())
		{
			View header = View.inflate(this, R.layout.listitem_users, null);
			((TextView) header.findViewById(R.id.tv_name)).setText(R.string.test_object);
			header.findViewById(R.id.tv_birthday).setVisibility(View.GONE);
			listView.addHeaderView(header);
		}
		userAdapter = new UserListAdapter(this);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(userAdapter == null || !Modules.clientManagement.isActivated()) return;

		// Re-read on every return, e.g. after a client was created.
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
		// SelectUserActivity.onStart skips this under client management
		if(Config.useIndividualCheckListNames == null && Features.getMaxChecklists() > 1)
			adoptCheckListNames();
		if(users.length > 0 && userAdapter.getCount() == 0)
			host.setCurrentTabByTag("existing");
		userAdapter.notifyDataSetChanged();
	}

	/**
	 * SelectUserActivity leaves the list refresh to this screen under client management.
	 */
	@Override
	void deleteUserNow(int id, short position)
	{
		super.deleteUserNow(id, position);
		userAdapter.notifyDataSetChanged();
	}

	/**
	 * Result of one GROUP test run (request 101). With RESULT_OK the next sub-test of the batch
	 * (one per DB of the batch) is started from act; otherwise, or after the last one, the batch
	 * ends: currentBatch is -1 again and the temporary group and queued sub-tests are dropped.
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
			ds.autoSubTests.clear();
		}
	}
}
