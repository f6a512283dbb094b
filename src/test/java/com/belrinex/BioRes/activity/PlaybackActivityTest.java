/*
 * Plays back a stored sound from the music button's context menu. A file is written in the user's
 * sound directory, and Robolectric is given its metadata and media info. SelectSoundActivity lists
 * the file, and the click on row 0 starts PlaybackActivity with the file path and the duration in
 * seconds. The last part checks that the activity finishes once that duration has passed on the
 * main looper.
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
	@Test
	public void storedSoundPlays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Anna", "Muster");
		File sound = new File(FS_Utility.getSoundDir(app, 1), "7§Ton.wav");
		try (FileOutputStream out = new FileOutputStream(sound)) {
			// Only a few bytes are written, and the duration and playback come from the shadow
			// metadata registered below, not from the file content.
			out.write("RIFF".getBytes("UTF-8"));
		}
		DataSource source = DataSource.toDataSource(sound.getAbsolutePath());
		// The 3000 ms given here becomes the duration extra of 3 checked below.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onContextItemSelected(new RoboMenuItem(3)); // the music button's "replay a test result"
		SelectSoundActivity select = Robolectric.buildActivity(SelectSoundActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((ListView) select.findViewById(R.id.lv_items)).performItemClick(null, 0, 0);
		Intent play = shadowOf(select).getNextStartedActivity();
		assertEquals(sound.getAbsolutePath(), play.getStringExtra("file"));
		assertEquals(3, play.getIntExtra("duration", 0));

		// it plays for the duration, then closes
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, play).setup().get();
		assertFalse(playback.isFinishing());
		// Four seconds of simulated time pass the 3-second duration, so the activity must be
		// finishing afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(playback.isFinishing());
	}
}
