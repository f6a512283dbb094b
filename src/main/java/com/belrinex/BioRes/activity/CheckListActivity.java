/*
 * Reviews one checklist of the current user before sending. Rows come from DataSingleton on every
 * resume, and checked rows can be deleted. The send button hands every item plus the list index to
 * SendConfigActivity, adding the checklist's saved send config when one exists.
 * Const.backToSelection closes the screen when it returns to the front.
 */
package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
 * Shows the checklist "index" (byte) of the current user. Checked entries can be removed, a long
 * click shows an entry's details, and next sends the list through SendConfigActivity with the
 * list's saved send config.
 */
public class CheckListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener
{
	private byte index;
	/**
	 * Starts empty so listeners never see null; row positions index into this array.
	 */
	private Result[] items = new Result[0];
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_list);

		// Without the extra, list 0 is used; the same index is set as current in DataSingleton and
		// sent along.
		index = getIntent().getByteExtra("index", (byte) 0);
		DataSingleton.get().setCurrentChecklist(index);
		setTitle(String.format(getString(R.string.create_send_job), DataUtility.getCheckListAlias(index, this)));

		list = (ListView) findViewById(R.id.lv_items);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setEmptyView(findViewById(R.id.tv_listHint));
		list.setOnItemLongClickListener(this);

		View footer = FlowController.inflateCancelDeleteNext(this, this,
				getString(R.string.credits, DataSingleton.get().userCredits));
		((Button) footer.findViewById(R.id.btn_DBs_selected)).setText(R.string.mod_send_simple);
		((LinearLayout) findViewById(R.id.ll_root)).addView(footer);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is not cleared here, so screens resumed after this one still see it.
		if(Const.backToSelection)
		{
			finish();
			return;
		}
		showItems();
	}

	private void showItems()
	{
		items = DataSingleton.get().getCheckListItems(index);
		String[] titles = new String[items.length];
		for(int i = 0; i < items.length; i++)
			titles[i] = items[i].getTitle();
		// Positions change after a reload, so old checks are dropped before the new adapter is
		// set.
		list.clearChoices();
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		FlowController.showResultDetails(this, items[position]);
		// Consuming the long click keeps it from also toggling the row's check.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_delete:
				Result[] checked = SelectEntriesActivity.getChecked(list, items);
				if(checked.length == 0)
					Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_SHORT).show();
				else
				{
					// Removal goes through DataSingleton; the rows are then read back from it, not
					// edited here.
					DataSingleton.get().removeFromCheckList(index, checked);
					showItems();
				}
				break;
			case R.id.btn_DBs_selected:
				// Sending always takes the whole list, so only an empty list is refused, not a
				// list with no checked rows.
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
				break;
		}
	}
}
