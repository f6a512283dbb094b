/*
 * Keeps the light bridges in Modules.hue in step with the screen. Adding appends a bridge by IP,
 * and clicking a row stores its position as selected_bridge. Both changes write the whole config
 * through IO_Util.saveConfig.
 */
package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.IOException;

import org.json.JSONException;

/**
 * Lists the light bridges (Modules.hue.bridges) and adds one by IP; picking one makes it the
 * selected bridge, so Modules.hue.isHueReady() becomes true. Both are saved with the config.
 */
public class HueConfigActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hue_config);
		setTitle(R.string.hue_title);

		list = (ListView) findViewById(R.id.lv_items);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(this);
		findViewById(R.id.btn_addBridge).setOnClickListener(this);
		TextView back = (TextView) findViewById(R.id.btn_action);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		showBridges();
	}

	private void showBridges()
	{
		String[] ips = new String[Modules.hue.bridges.size()];
		for(int i = 0; i < ips.length; i++)
			ips[i] = Modules.hue.bridges.get(i).IP;
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, ips));
		// The stored selection can be -1 or point past a shortened list; then no row is checked.
		if(Modules.hue.selected_bridge >= 0 && Modules.hue.selected_bridge < ips.length)
			list.setItemChecked(Modules.hue.selected_bridge, true);

		findViewById(R.id.tv_listHint).setVisibility(ips.length == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The list position is the index into bridges, because showBridges builds the rows in list
		// order.
		Modules.hue.selected_bridge = (byte) position;
		if(save())
			Toast.makeText(getApplicationContext(), R.string.hue_selected, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btn_addBridge)
		{
			EditText et = (EditText) findViewById(R.id.et_bridgeIP);
			String ip = et.getText().toString().trim();
			// Empty input and an IP already in the list are ignored without a message.
			if(!ip.isEmpty() && Modules.hue.getBridgeByIP(ip) == null)
			{
				Modules.hue.bridges.add(new HueBridge(ip));
				// The result of save is not checked; a failure shows its own toast, and the field
				// is cleared and the list redrawn either way.
				save();
				et.setText("");
				showBridges();
			}
		}
		else
			finish();
	}

	/**
	 * Writes the whole config, not only the hue part; returns true on success, and false after
	 * logging and a toast.
	 */
	private boolean save()
	{
		try
		{
			IO_Util.saveConfig(this);
			return true;
		}
		catch(JSONException | IOException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}
