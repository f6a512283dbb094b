/*
 * Builds an attention dialog for one module picked by its slot in Modules.getModules(): an
 * activated module shows its expiry date, any other module shows the not-booked text. A booking
 * button appears only when getTaskForModule maps the index to a nonzero WebViewActivity task.
 */
package com.belrinex.BioRes.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.Module;

import java.util.Date;

/**
 * Tells that a module runs out soon (or is not booked) and offers its booking page.
 * onContinue (nullable) runs when the alert is closed without booking. what: callers pass MODULE,
 * the only kind.
 */
public class ModuleAlert extends AlertDialog.Builder {

	public enum Bookable {
		MODULE
	}

	public ModuleAlert(final Activity ctx, String moduleName, int moduleIndex, Bookable what, final Runnable onContinue) {
		super(ctx);

		Module[] mods = Modules.getModules();
		// An index outside the array gives no module, so the not-booked text is shown instead of
		// failing.
		Module module = moduleIndex >= 0 && moduleIndex < mods.length ? mods[moduleIndex] : null;

		setTitle(R.string.attention);
		if (module != null && module.isActivated()) {
			// getExpiry is in milliseconds (applyLogin multiplies the server's seconds by 1000).
			String expiry = IO_Util.formatDate(ctx, new Date(module.getExpiry()), null);
			setMessage(ctx.getString(R.string.modalert_runs_out, moduleName, expiry));
		} else {
			setMessage(ctx.getString(R.string.modalert_not_booked, moduleName));
		}

		final int task = getTaskForModule(moduleIndex);
		if (task != 0) {
			setPositiveButton(R.string.modalert_book, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Booking does not run onContinue; only OK and cancel do.
					Intent intent = new Intent(ctx.getApplicationContext(), WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_TASK, task);
					ctx.startActivity(intent);
				}
			});
		}
		setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onContinue != null) onContinue.run();
			}
		});
		// Dismissing through OK is not a cancel, so onContinue runs once per close.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onContinue != null) onContinue.run();
			}
		});
	}

	/**
	 * The WebViewActivity task whose module page has this index (see WebViewActivity.getModuleIndex);
	 * 0 when the module has no page.
	 */
	private static int getTaskForModule(int moduleIndex) {
		switch (moduleIndex) {
			case 0: return R.id.btn_selftest;
			case 1: return R.id.btn_send;
			case 2: return R.id.btn_changeAccount;
			case 3: return R.id.cb_doBackup;
			case 4: return R.id.btn_lightTest;
			case 5: return R.id.btn_orgonTest;
			case 7: return R.id.rb_diode;
			case 8: return R.id.btn_sendCheckList;
			case 9: return R.id.cb_second_pic;
			case 12: return R.id.btn_musicTest;
			// Indices 13 and 14 share one button id, but each gives a page only in its own app
			// mode, 19 or 20; unlisted indices such as 6, 10 and 11 give 0.
			case 13: return App.APP_MODE == 19 ? R.id.btn_user_export : 0;
			case 14: return App.APP_MODE == 20 ? R.id.btn_user_export : 0;
			default: return 0;
		}
	}
}
