package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * Shows the entries of the current checklist; the checklist dialog switches (or renames) it.
 */
public class CreateTestActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_test);
		Button pick = (Button) findViewById(R.id.btn_d2_action);
		pick.setText(R.string.d2_pick_checklist);
		pick.setOnClickListener(this);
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
		showChecklist();
	}

	private void showChecklist()
	{
		byte index = DataSingleton.get().getCurrentChecklist();
		if(index < 0) index = 0;
		setTitle(String.format(getString(R.string.create_new_test), DataUtility.getCheckListAlias(index, this)));
		Result[] items = DataSingleton.get().getCheckListItems(index);
		String[] titles = new String[items.length];
		for(int i = 0; i < items.length; i++)
			titles[i] = items[i].getTitle();
		((ListView) findViewById(R.id.lv_d2_items)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onClick(View v)
	{
		PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener()
		{
			@Override
			public void onListSelected(byte listIndex)
			{
				DataSingleton.get().setCurrentChecklist(listIndex);
				showChecklist();
			}
		});
	}
}
