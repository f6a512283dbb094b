package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

/**
 * Shows the checklist "index" (byte) and sends it through SendConfigActivity.
 */
public class CheckListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private byte index;
	private Result[] items = new Result[0];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_list);

		index = getIntent().getByteExtra("index", (byte) 0);
		DataSingleton.get().setCurrentChecklist(index);
		setTitle(String.format(getString(R.string.create_send_job), DataUtility.getCheckListAlias(index, this)));

		((ListView) findViewById(R.id.lv_d2_items)).setOnItemClickListener(this);
		Button send = (Button) findViewById(R.id.btn_d2_action);
		send.setText(R.string.d2_send_checklist);
		send.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(Const.backToSelection)
		{
			finish();
			return;
		}
		items = DataSingleton.get().getCheckListItems(index);
		String[] titles = new String[items.length];
		for(int i = 0; i < items.length; i++)
			titles[i] = items[i].getTitle();
		((ListView) findViewById(R.id.lv_d2_items)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FlowController.showResultDetails(this, items[position]);
	}

	@Override
	public void onClick(View v)
	{
		if(items.length == 0)
		{
			Toast.makeText(getApplicationContext(), R.string.empty_list, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SendConfigActivity.class);
		intent.putExtra(SendConfigActivity.EXTRA_RESULTS, items);
		intent.putExtra("index", index);
		SendConfig config = IO_Util.getCheckListConfig(index, this);
		if(config != null)
			intent.putExtra(SendConfigActivity.EXTRA_CONFIG_PARAMS, config);
		startActivity(intent);
	}
}
