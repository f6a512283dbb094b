/*
 * Lets the user tick databases from DataSingleton's list, writing each tick straight into the DB
 * object's selected flag, so the choice is shared with other screens and survives re-filtering.
 * showDBs rebuilds the adapter on each search edit and on clearing, keeping shown aligned index
 * for index with the rows. The Next button turns the DB list into a request string with
 * IO_Util.generateDBList, checks offline mode and connectivity, and starts network task 4.
 * onFinishedRequest then opens SelectEntriesActivity in mode "FS" with the returned Result array.
 * A long press opens ResultDetailsActivity for that DB.
 */
package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Prepares a send: the user picks DBs (the selection is kept in the DB objects), their entries
 * are loaded (task 4) and shown in SelectEntriesActivity. With Features.hasDBSearch a search
 * field filters the list by title. A long press shows a DB's details.
 */
public class SelectDBsActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{
	private ListView list;
	private EditText search;
	// the DBs in the list, in list order
	private final ArrayList<DB> shown = new ArrayList<DB>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_dbs);
		setTitle(R.string.select_dbs);

		list = (ListView) findViewById(R.id.lv_items);
		// In multiple-choice mode the ListView tracks checked rows itself; onItemClick reads that
		// state after each toggle.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		search = (EditText) findViewById(R.id.et_search);
		if(Features.hasDBSearch())
		{
			search.setVisibility(View.VISIBLE);
			search.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s)
				{
					// Each edit rebuilds the whole list. No ticks are lost, because the selection
					// lives in the DB objects, not in the rows.
					showDBs();
				}
			});
		}

		((LinearLayout) findViewById(R.id.ll_root)).addView(FlowController.inflateCancelDeleteNext(this, this,
				getString(R.string.credits, DataSingleton.get().userCredits)));
		// Initial fill of the list, using whatever the search field holds at this point.
		showDBs();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// While Const.backToSelection is set, this screen closes as soon as it returns to the
		// front, like the other screens of this flow.
		if(Const.backToSelection)
			finish();
	}

	/** Lists the DBs whose title contains the search text, checked as selected. */
	private void showDBs()
	{
		// Both sides are lower-cased with the default locale, so the match ignores case. For
		// example, the query "Blo" matches the title "Blood panel".
		String query = search.getText().toString().trim().toLowerCase(Locale.getDefault());
		// shown is rebuilt in step with titles, so list position i always refers to shown.get(i).
		shown.clear();
		ArrayList<String> titles = new ArrayList<String>();
		for(DB db : DataSingleton.get().getDBs())
		{
			if(db.getTitle().toLowerCase(Locale.getDefault()).contains(query))
			{
				shown.add(db);
				titles.add(db.getTitle());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
		// A fresh adapter starts with nothing checked, so each row gets its check from the DB's
		// selected flag.
		for(int i = 0; i < shown.size(); i++)
			list.setItemChecked(i, shown.get(i).isSelected());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Copies the row's new check state into the DB object, the one place the selection is
		// kept.
		shown.get(position).setSelected(list.isItemChecked(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(getApplicationContext(), ResultDetailsActivity.class);
		// position indexes shown, the filtered list, not DataSingleton's full DB list.
		intent.putExtra(ResultDetailsActivity.EXTRA_DB_ID, shown.get(position).getID());
		startActivity(intent);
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
				// Clears the selection held in DataSingleton, then redraws so the rows lose their
				// checks too.
				DataSingleton.get().clearDBSelection();
				showDBs();
				break;
			case R.id.btn_DBs_selected:
				// An empty request string is treated as no selection, so no request is sent. The
				// offline and connectivity checks come next, in that order.
				String dbList = IO_Util.generateDBList(DataSingleton.get().getDBs(), null, (short) -1);
				if(dbList.isEmpty())
					Toast.makeText(getApplicationContext(), R.string.no_db_selected, Toast.LENGTH_SHORT).show();
				else if(Config.offline)
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
				else if(!NetworkUtility.isOnline(getApplicationContext()))
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
				else
					// Task 4 loads the entries of the selected DBs.
					new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(this)).execute(dbList);
				break;
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data)
	{
		// success is a Boolean that may be null, and it is checked before unboxing. Failures and
		// other tasks do nothing here.
		if(task == 4 && success != null && success)
		{
			Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
			intent.putExtra("mode", "FS");
			// Sent as a Serializable extra; SelectEntriesActivity accepts it back as either
			// Result[] or Object[].
			intent.putExtra("results", (Result[]) data);
			startActivity(intent);
		}
	}
}
