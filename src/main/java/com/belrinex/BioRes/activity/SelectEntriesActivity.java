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
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.FlowController;

import java.util.ArrayList;

/**
 * Lets the user pick entries from "results" (Result[]). "mode" "BS" returns the selection under
 * "results" with RESULT_OK; any other mode continues towards sending.
 */
public class SelectEntriesActivity extends BaseActivity implements View.OnClickListener
{
	private Result[] results = new Result[0];
	private String mode;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_entries);
		setTitle(R.string.select_entries);

		mode = getIntent().getStringExtra("mode");
		// A Serializable array can come back as Object[] (same workaround as SendConfigActivity).
		Object extra = getIntent().getSerializableExtra("results");
		if(extra instanceof Result[])
			results = (Result[]) extra;
		else if(extra instanceof Object[])
		{
			Object[] workaround = (Object[]) extra;
			results = new Result[workaround.length];
			for(short i = 0; i < workaround.length; i++)
				results[i] = (Result) workaround[i];
		}

		String[] titles = new String[results.length];
		for(int i = 0; i < results.length; i++)
			titles[i] = results[i].getTitle();
		list = (ListView) findViewById(R.id.lv_items);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));

		Button next = (Button) findViewById(R.id.btn_action);
		next.setText(R.string.next);
		next.setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(Const.backToSelection)
			finish();
	}

	/** True when the entries come from the static sound DB 78986 (always played as music). */
	public boolean isMusicMode()
	{
		return results.length > 0 && results[0].getDbID() == 78986;
	}

	/** The items whose rows are checked in list. */
	static Result[] getChecked(ListView list, Result[] items)
	{
		ArrayList<Result> checked = new ArrayList<Result>();
		SparseBooleanArray positions = list.getCheckedItemPositions();
		for(int i = 0; i < items.length; i++)
			if(positions.get(i))
				checked.add(items[i]);
		return checked.toArray(new Result[0]);
	}

	@Override
	public void onClick(View v)
	{
		Result[] selection = getChecked(list, results);
		if(selection.length == 0)
		{
			Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, Toast.LENGTH_SHORT).show();
			return;
		}

		if("BS".equals(mode))
		{
			Intent data = new Intent();
			data.putExtra("results", selection);
			setResult(RESULT_OK, data);
			finish();
			return;
		}

		afterSendExplanation(FlowController.getOnSendExplanation(this, selection));
	}
}
