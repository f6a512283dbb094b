/*
 * Shows one of three instruction texts, chosen by the type extra ("test", "send" or "sendExpl"),
 * and lets the user confirm them with a checkbox. Confirming sets the matching skip flag in
 * Config, saves the config if that flag changed, and returns RESULT_OK. Later openings of the same
 * type then finish at once unless the no-next extra is set. On first use the screen also asks
 * whether to go online always or only on WLAN, and it stores the answer.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;

import java.io.IOException;

import org.json.JSONException;

public class RulesActivity extends AbstractActivity implements View.OnClickListener {

	public static final String EXTRA_TYPE = "type";
	/**
	 * When true, the screen is for reading only: the next button and the checkbox are hidden, and
	 * the skip flags are ignored so the text is always shown.
	 */
	public static final String EXTRA_NO_NEXT = "no_next";

	private String type;
	private boolean noNext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rules);
		// The type extra must be set, since switching on a null String throws
		// NullPointerException.
		type = getIntent().getExtras().getString(EXTRA_TYPE);

		// ask for the allowed connection type if not asked yet
		if (Config.askForWifi) {
			showWifiMessage();
		}
		
		noNext = getIntent().getBooleanExtra(EXTRA_NO_NEXT, false);
		if (noNext) {
			findViewById(R.id.btn_next).setVisibility(View.GONE);
			findViewById(R.id.cb_noRules).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		switch (type) {
		case "test":
			if (Config.skipTestRules && !noNext) {
				// finish() only schedules closing, so the text below is still set before the
				// activity goes away.
				finish(); // skip if set earlier
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.instructionalText)));
			break;
		case "send":
			if (Config.skipSendRules && !noNext) {
				finish();
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.instructionsForSending)));
			((TextView) findViewById(R.id.tv_rulesHead)).setText(R.string.stepsManual);
			break;
		case "sendExpl":
			if (Config.skipSendExplanation && !noNext) {
				finish();
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.explanationForSending)));
			((TextView) findViewById(R.id.tv_rulesHead)).setText(R.string.sendHintsHead);
			break;
		default:
			DebugUtility.logError("Unknown type for RulesActivity!");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// Records whether a flag went from false to true, so the config is written only on a
			// real change. For example, if skipSendRules was already true, nothing is saved.
			boolean changedSkipVals = false;
			// The checkbox must be checked to move on; otherwise a toast asks for confirmation and
			// the activity stays open.
			if (((CheckBox) findViewById(R.id.cb_noRules)).isChecked()) {
				switch (type) {
				case "test":
					changedSkipVals = !Config.skipTestRules;
					Config.skipTestRules = true;
					break;
				case "send":
					changedSkipVals = !Config.skipSendRules;
					Config.skipSendRules = true;
					break;
				case "sendExpl":
					changedSkipVals = !Config.skipSendExplanation;
					Config.skipSendExplanation = true;
					break;
				default:
					DebugUtility.logError("Unknown type for RulesActivity!");
					break;
				}
				if (changedSkipVals) {
					try {
						IO_Util.saveConfig(this);
					} catch (JSONException | IOException e) {
						e.printStackTrace();
						DebugUtility.logException(e);
						Toast.makeText(getApplicationContext(), R.string.error_saving_conf,
								Toast.LENGTH_LONG).show();
					}
				}
				// RESULT_OK is returned even when saving failed, because the flag is still set in
				// memory for this run.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.please_confirm,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
		}
	}

	private void showWifiMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.internet_type);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button ("always") allows any connection; any other button restricts
				// traffic to WLAN.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					NetworkUtility.onlyWLAN = false;
				} else {
					NetworkUtility.onlyWLAN = true;
				}
				// Clears askForWifi before saving, so the question is not asked again once the
				// config is written.
				Config.askForWifi = false;
				try {
					IO_Util.saveConfig(getApplicationContext());
				} catch (JSONException | IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_saving_conf,
							Toast.LENGTH_SHORT).show();
					DebugUtility.logException(e);
				}
			}
		};
		builder.setPositiveButton(R.string.always, dialogClickListener);
		builder.setNegativeButton(R.string.wifi_only, dialogClickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onBackPressed() {
		// Only when leaving the sending explanation while Features.showTestResults returns false
		// does this set backToSelection, before the normal back handling.
		if (!Features.showTestResults(this) && type.contentEquals("sendExpl")) {
			Const.backToSelection = true;
		}
		super.onBackPressed();
	}
}
