/*
 * Builds one ACTION_SEND intent from the "mode" extra, lets the user pick a receiving app in a
 * chooser and closes at once, whether or not an app was found.
 */
package com.belrinex.BioRes.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.AppFileProvider;
import com.belrinex.BioRes.utils.DebugUtility;

import java.io.File;

/**
 * Hands a mail over to another app through an ACTION_SEND chooser and finishes. "mode" is
 * "share" (recommend the app), "feedback" or "PDF" (attach the file at "filename").
 */
public class EmailActivity extends AbstractActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String mode = getIntent().getStringExtra("mode");
		Intent send = new Intent(Intent.ACTION_SEND);
		int chooserTitle;

		// The mode is compared with the literal first, so a null mode falls through to the share
		// branch.
		if("PDF".equals(mode))
		{
			String filename = getIntent().getStringExtra("filename");
			File file = filename == null ? null : new File(filename);
			// A null filename and a file that is gone both end here without opening a chooser.
			if(file == null || !file.exists())
			{
				Toast.makeText(getApplicationContext(), R.string.file_not_found, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			send.setType("application/pdf");
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pdf_subject));
			send.putExtra(Intent.EXTRA_STREAM, AppFileProvider.getPDFUri(file));
			// Only this flag gives the receiving app read access to the content URI.
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			chooserTitle = R.string.pdf_chooser;
		}
		else if("feedback".equals(mode))
		{
			send.setType("message/rfc822");
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
			chooserTitle = R.string.feedback_chooser;
		}
		else
		{
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			chooserTitle = R.string.share_chooser;
		}

		try
		{
			startActivity(Intent.createChooser(send, getString(chooserTitle)));
		}
		catch(ActivityNotFoundException e)
		{
			// With no app for the chooser, the error is logged and shown, and the screen still
			// finishes below.
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
