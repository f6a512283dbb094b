package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * Prepares a send: the user picks DBs, their entries are loaded (task 4) and shown in
 * SelectEntriesActivity.
 */
public class SelectDBsActivity extends AJAX_Activity implements View.OnClickListener
{
	private ListView list;
	private DB[] dbs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_dbs);
		setTitle(R.string.d2_select_dbs);

		dbs = DataSingleton.get().getDBs();
		String[] titles = new String[dbs.length];
		for(int i = 0; i < dbs.length; i++)
			titles[i] = dbs[i].getTitle();
		list = (ListView) findViewById(R.id.lv_d2_items);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
		for(int i = 0; i < dbs.length; i++)
			list.setItemChecked(i, dbs[i].isSelected());

		Button next = (Button) findViewById(R.id.btn_d2_action);
		next.setText(R.string.d2_next);
		next.setOnClickListener(this);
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
		SparseBooleanArray checked = list.getCheckedItemPositions();
		boolean any = false;
		for(int i = 0; i < dbs.length; i++)
		{
			dbs[i].setSelected(checked.get(i));
			any |= checked.get(i);
		}
		if(!any)
		{
			Toast.makeText(getApplicationContext(), R.string.d2_no_db_selected, Toast.LENGTH_SHORT).show();
			return;
		}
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
		// Task 4 loads the entries of the selected DBs.
		new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(this))
				.execute(IO_Util.generateDBList(dbs, null, (short) -1));
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		if(task == 4 && success != null && success)
		{
			Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
			intent.putExtra("mode", "FS");
			intent.putExtra("results", (Result[]) data);
			startActivity(intent);
		}
	}
}
