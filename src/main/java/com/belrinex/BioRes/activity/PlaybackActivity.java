/*
 * Plays the audio file named by the "file" extra on a loop while a one-second countdown, seeded
 * from the "duration" extra, runs on the main-thread handler; the screen finishes when the count
 * reaches zero or Stop is pressed. The countdown survives recreation through the saved state under
 * "remaining". onDestroy stops the pending tick and releases the player. A missing or unplayable
 * file shows an error toast and finishes at once, before any tick is posted.
 */
package com.belrinex.BioRes.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;

/**
 * Plays "file" in a loop for "duration" seconds, then finishes. With "disableRays" present,
 * IO_Util.disableEverything runs once on first creation.
 */
public class PlaybackActivity extends AbstractActivity implements View.OnClickListener
{
	private MediaPlayer player;
	/**
	 * Bound to the main looper, so tick runs on the UI thread and may update tvRemaining directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int remaining;
	private TextView tvRemaining;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			// The label shows the value before it is decremented. With duration 3 it shows 3, 2
			// and 1 a second apart, and the run one second after showing 1 finishes, so playback
			// lasts about 3 seconds. A duration of 0 finishes on the first run.
			if(remaining <= 0)
			{
				finish();
				return;
			}
			tvRemaining.setText(getString(R.string.playback_remaining, remaining));
			remaining--;
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		setTitle(R.string.playback_title);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		tvRemaining = (TextView) findViewById(R.id.tv_remaining);
		findViewById(R.id.btn_stop).setOnClickListener(this);

		// Restricted to the first creation, so a rotation does not repeat the
		// IO_Util.disableEverything call.
		if(savedInstanceState == null && getIntent().hasExtra("disableRays"))
			IO_Util.disableEverything(this);

		// A restored count wins over the extra, so a recreated screen continues the countdown
		// instead of restarting it.
		remaining = savedInstanceState != null ? savedInstanceState.getInt("remaining")
				: getIntent().getIntExtra("duration", 0);

		player = new MediaPlayer();
		try
		{
			String file = getIntent().getStringExtra("file");
			if(file == null)
				throw new IOException("no file");
			player.setDataSource(file);
			player.setLooping(true);
			player.prepare();
			player.start();
		}
		catch(IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.playback_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Reached only after playback started; every failure above returns before the countdown
		// begins.
		handler.post(tick);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("remaining", remaining);
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Removing the pending tick keeps it from calling finish or touching the label after the
		// activity is destroyed.
		handler.removeCallbacks(tick);
		if(player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
