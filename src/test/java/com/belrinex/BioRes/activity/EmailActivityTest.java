/*
 * Checks that EmailActivity turns its "mode" extra into a send intent wrapped in a chooser and
 * then finishes, and that a PDF path that does not exist starts nothing and shows a toast instead.
 * Each case builds a fresh activity from mail().
 */
package com.belrinex.BioRes.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrinex.BioRes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {
	/**
	 * filename is null for the modes that attach no file.
	 */
	private static Intent mail(String mode, String filename) {
		return new Intent(RuntimeEnvironment.getApplication(), EmailActivity.class).putExtra("mode", mode).putExtra("filename", filename);
	}

	@Test
	public void shareAndFeedbackOpenAMailChooser() {
		EmailActivity act = Robolectric.buildActivity(EmailActivity.class, mail("share", null)).create().get();
		// create() is enough because the chooser is started during onCreate; the shadow records
		// the start instead of launching anything.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The actual send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(act.isFinishing());

		act = Robolectric.buildActivity(EmailActivity.class, mail("feedback", null)).create().get();
		send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(act.getString(R.string.feedback_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The feedback address arrives as the first element of the EXTRA_EMAIL array.
		assertEquals(act.getString(R.string.feedback_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a PDF that is gone is not offered
		act = Robolectric.buildActivity(EmailActivity.class, mail("PDF", "/nicht/da.pdf")).create().get();
		// Null means no activity was started at all.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(act.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
	}
}
