/*
 * Gathers the plain files from the current user's sound folder (when a user is set) and from the
 * shared sound folder into one list, and shows their names. On a tap it reads the file's duration
 * with MediaMetadataRetriever and hands the path and length to FlowController.launchPlayback. User
 * files come first, then shared ones, each in the order File.listFiles returns. Because sounds and
 * the adapter rows share that order, a row position indexes sounds directly.
 */
package com.belrinex.BioRes.activity;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FlowController;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the stored sounds (the current user's and the music-test ones) and replays the chosen one
 * once through PlaybackActivity.
 */
public class SelectSoundActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Filled only in onCreate; its order matches the adapter rows.
	 */
	private final ArrayList<File> sounds = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_entries);
		setTitle(R.string.select_sound);

		if(DataSingleton.get().currentUser != null)
			addFiles(FS_Utility.getSoundDir(this, DataSingleton.get().currentUser.getID()));
		addFiles(FS_Utility.getSoundDir(this, null));

		String[] names = new String[sounds.size()];
		for(int i = 0; i < names.length; i++)
			names[i] = sounds.get(i).getName();
		ListView list = (ListView) findViewById(R.id.lv_items);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);

		// The hint appears only when neither folder gave any file.
		if(names.length == 0)
		{
			TextView hint = (TextView) findViewById(R.id.tv_listHint);
			hint.setText(R.string.no_sounds);
			hint.setVisibility(View.VISIBLE);
		}
		TextView back = (TextView) findViewById(R.id.btn_action);
		back.setText(R.string.back);
		back.setOnClickListener(this);
	}

	private void addFiles(File dir)
	{
		// A missing folder, or a listFiles call that returns null, adds nothing. Subdirectories
		// are skipped by the isFile check.
		if(dir == null) return;
		File[] files = dir.listFiles();
		if(files == null) return;
		for(File f : files)
			if(f.isFile())
				sounds.add(f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		File file = sounds.get(position);
		// Stays 0 when the duration cannot be read, so playback is still requested, with length 0.
		int seconds = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getAbsolutePath());
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Rounds up to whole seconds: "61500" ms gives 61.5, so 62 seconds, and a 400 ms clip
			// still counts as 1.
			if(ms != null)
				seconds = (int) Math.ceil(Long.parseLong(ms) / 1000d);
		}
		catch(RuntimeException e)
		{
			DebugUtility.logException(e);
		}
		finally
		{
			// release has its own try, so a failure there is only logged and does not stop the
			// playback launch.
			try { retriever.release(); } catch(Exception e) { DebugUtility.logException(e); }
		}

		Bundle data = new Bundle();
		data.putString("file", file.getAbsolutePath());
		data.putInt("length", seconds);
		// Plays the sound once: its length in minutes.
		FlowController.launchPlayback(data, seconds / 60f, false, this);
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}
}
