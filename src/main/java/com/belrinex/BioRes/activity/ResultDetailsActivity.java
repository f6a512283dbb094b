/*
 * Shows the details of either a database entry, looked up by an integer id extra in the shared
 * DataSingleton, or a serialized Result passed in the intent. onCreate fills the title and HTML
 * description and hides every view whose data is missing. The chosen object is kept in resultOrDB
 * so that the click handler can start a web search by its title. For a database entry, a button
 * loads a details page from the service into a WebView; that button's enabled state is rechecked
 * each time the window gains focus.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.WebClient;

public class ResultDetailsActivity extends AbstractActivity implements View.OnClickListener {

	public static final String EXTRA_DB_ID = "db-id";
	public static final String EXTRA_RESULT = "result";

	/**
	 * Holds either a DB or a Result, depending on which extra started the activity; onClick tells
	 * them apart with instanceof.
	 */
	private Object resultOrDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_details);
		findViewById(R.id.btn_search).setOnClickListener(this);
		// The DB-id extra takes priority, and the Result extra is then not read. A DB has only a
		// title and a description, so the image, URL, source and subtitle views are hidden.
		if (getIntent().hasExtra(EXTRA_DB_ID)) {
			findViewById(R.id.iv_resultImage).setVisibility(View.GONE);
			findViewById(R.id.tv_resultURL).setVisibility(View.GONE);
			findViewById(R.id.tv_resultSource).setVisibility(View.GONE);
			findViewById(R.id.tv_resultSubtitle).setVisibility(View.GONE);
			// Looks up the id in the shared DataSingleton, using 0 when the extra holds no int.
			final DB db = DataSingleton.get().getDBbyID(getIntent().getIntExtra(EXTRA_DB_ID, 0));
			((TextView) findViewById(R.id.tv_resultTitle)).setText(db.getTitle());
			((TextView) findViewById(R.id.tv_resultDescr))
					.setText(NetworkUtility.parseHTML(db.getDescription()));
			resultOrDB = db;
			// Only the DB branch wires the show button; the Result branch hides the whole web
			// section ll_web instead.
			findViewById(R.id.btn_show).setOnClickListener(this);
		} else {
			// Without the DB-id extra, the Result extra must be present, since its fields are read
			// right away.
			final Result result = (Result) getIntent().getExtras().getSerializable(EXTRA_RESULT);
			resultOrDB = result;
			final byte[] image = result.getImage();
			// Missing image bytes hide the image view rather than leaving an empty slot.
			if (image != null) {
				((ImageView) findViewById(R.id.iv_resultImage)).setImageBitmap(BitmapFactory
						.decodeByteArray(image, 0, image.length));
			} else {
				findViewById(R.id.iv_resultImage).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.tv_resultTitle)).setText(result.getTitle());
			// Each optional text hides its view when empty, so a result with an empty source shows
			// no source label at all.
			if (!result.getSubtitle().isEmpty()) {
				((TextView) findViewById(R.id.tv_resultSubtitle)).setText(result.getSubtitle());
			} else {
				findViewById(R.id.tv_resultSubtitle).setVisibility(View.GONE);
			}
			if (!result.getURL().isEmpty()) {
				((TextView) findViewById(R.id.tv_resultURL)).setText(getString(R.string.more_info) + " " + result.getURL());
			} else {
				findViewById(R.id.tv_resultURL).setVisibility(View.GONE);
			}
			if (!result.getSource().isEmpty()) {
				((TextView) findViewById(R.id.tv_resultSource)).setText(getString(R.string.source) + " " + result.getSource());
			} else {
				findViewById(R.id.tv_resultSource).setVisibility(View.GONE);
			}
			TextView tv = (TextView) findViewById(R.id.tv_resultDescr);
			tv.setText(NetworkUtility.parseHTML(result.getDescription()));
			// LinkMovementMethod makes links in the parsed HTML description clickable; the DB
			// branch does not set it.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			findViewById(R.id.ll_web).setVisibility(View.GONE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On every focus gain the button is enabled only if the device is online, a session id
		// exists and offline mode is off, so returning to the screen reflects the current state.
		if (hasFocus) {
			final View btn = findViewById(R.id.btn_show);
			btn.setEnabled(NetworkUtility.isOnline(getApplicationContext())
					&& !DataSingleton.get().SID.isEmpty() && !Config.offline);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			if (resultOrDB instanceof DB) {
				FlowController.launchWebSearch(((DB) resultOrDB).getTitle(), this);
			} else {
				FlowController.launchWebSearch(((Result) resultOrDB).getTitle(), this);
			}
			break;
		case R.id.btn_show:
			WebView web = (WebView) findViewById(R.id.tv_web);
			web.setWebViewClient(new WebClient());
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setLoadsImagesAutomatically(true);
			web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// Builds the page address from the service base URL, api version 3, the current
			// session id and the DB id from the intent, which defaults to 0.
			web.loadUrl(Const.getServiceURL() + "/details/?appkey=" + "YOUR_APP_KEY"
					+ "&api=" + 3 + "&sid=" + DataSingleton.get().SID
					+ "&db_id=" + getIntent().getIntExtra(EXTRA_DB_ID, 0));
			web.setVisibility(View.VISIBLE);
			// Hides the show button once the page starts loading, so it cannot be pressed again.
			v.setVisibility(View.GONE);
			break;
		default:
			DebugUtility.logError("no action for button " + v.getId());
			break;
		}
	}

}
