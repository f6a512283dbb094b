/*
 * Builds the home screen, showing, hiding and wiring its test, send, checklist, log and module
 * buttons from Features, Modules and the layout chosen at creation. Each time the window regains
 * focus, the screen recolors or enables those buttons from network state, the login session (SID)
 * and the offline setting, and keeps the checklist buttons in step with checklist 0. Clicks run
 * through one onClick switch that checks offline mode, connectivity, login, module activation or
 * credits before starting TestActivity, WebViewActivity and others, or showing rules through
 * FlowController. Network results return through onFinishedRequest keyed by task number, and batch
 * test results through onActivityResult with request code 101. Shared state such as the session,
 * users, DBs, batches and checklists lives in the DataSingleton instance.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Group;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.SelectionDialog;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View clicks come from the screen's buttons; DialogInterface clicks come only from the
 * light-or-display choice built in launchLightTest.
 */
public class MainActivity extends AJAX_Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Assigned in onCreateOptionsMenu and null until then, which is why onWindowFocusChanged
	 * checks it before touching the retry-login item.
	 */
	private Menu menu;
	/**
	 * Assigned only when manual sending and quick send are both enabled; otherwise it stays null,
	 * and every use checks for that.
	 */
	private Button sendNowButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views that are looked up later with a null check (share, feedback, group test) are
		// treated as optional in either layout.
		if(Features.isLandscape())
			setContentView(R.layout.activity_main_advanced);
		else
			setContentView(R.layout.activity_main);


		if(Features.hasQuickTest()) {
			View quicktest = findViewById(R.id.btn_quicktest);
			quicktest.setVisibility(View.VISIBLE);
			quicktest.setOnClickListener(this);
		}

		// The first child of these LinearLayout buttons is the TextView label that setButtonState
		// recolors; without an object test, the self test is the only test entry and gets the
		// generic start label.
		LinearLayout selftest = (LinearLayout)findViewById(R.id.btn_selftest);
		selftest.setOnClickListener(this);
		if(Features.hasObjectTest())
			findViewById(R.id.btn_objecttest).setOnClickListener(this);
		else {
			findViewById(R.id.btn_objecttest).setVisibility(View.GONE);
			((TextView)selftest.getChildAt(0)).setText(R.string.startTest);
		}

		// The same local btn is reused for several buttons further down.
		Button btn = (Button)findViewById(R.id.btn_sendCheckList);
		if(!Features.hasManualSendingAndChecklist()) {
			btn.setVisibility(View.GONE);
			findViewById(R.id.btn_prepSend).setVisibility(View.GONE);
			findViewById(R.id.btn_clearCheckList).setVisibility(View.GONE);
		} else {
			btn.setOnClickListener(this);
			findViewById(R.id.btn_prepSend).setOnClickListener(this);
			if(Features.hasQuickSend()) {
				sendNowButton = (Button) findViewById(R.id.btn_send);
				sendNowButton.setVisibility(View.VISIBLE);
				sendNowButton.setOnClickListener(this);
			}
			findViewById(R.id.btn_clearCheckList).setOnClickListener(this);
		}

		// The click listener is attached whenever the batch module is active, but the button is
		// only made visible and retitled when serial tests are enabled. With the module inactive,
		// the button is hidden only in landscape; in portrait it keeps the visibility the layout
		// gives it.
		if(Modules.batchTest.isActivated()) {
			LinearLayout view = (LinearLayout) findViewById(R.id.btn_grouptest);
			view.setOnClickListener(this);
			if(Features.hasSerialTest()) {
				view.setVisibility(View.VISIBLE);
				TextView tv = (TextView) view.getChildAt(0);
				tv.setText(getString(R.string.serial_test).toUpperCase(Locale.getDefault()));
				((TextView) view.getChildAt(1)).setText(R.string.serial_test_expl);
			}
		} else if(Features.isLandscape())
			findViewById(R.id.btn_grouptest).setVisibility(View.GONE);

		Button testLogButton = (Button) findViewById(R.id.btn_testLog);
		testLogButton.setOnClickListener(this);
		if(Features.hasExtendedLog())
			testLogButton.setText(R.string.testLogExtended);

		if(Features.hasAdditionalWebviews()) {
			View pageButton = findViewById(R.id.btn_hints);
			pageButton.setVisibility(View.VISIBLE);
			pageButton.setOnClickListener(this);
			pageButton = findViewById(R.id.btn_causes);
			pageButton.setVisibility(View.VISIBLE);
			pageButton.setOnClickListener(this);
		}

		// Without user selection, a placeholder user with ID 0 is installed so that later reads of
		// currentUser (getID in isSendNowPossible, the temporary batch group) have a user;
		// APP_MODE 6 or 7 gets an ANIMAL user, any other mode a HUMAN one.
		if(!Features.hasUserSelection()) {
			if(App.APP_MODE == 6 || App.APP_MODE == 7)
				DataSingleton.get().currentUser = new User(0, User.Type.ANIMAL, "", "");
			else
				DataSingleton.get().currentUser = new User(0, User.Type.HUMAN, "", "");
		}

		// Share and feedback are usable only when there is no user selection; otherwise they are
		// hidden.
		btn = (Button) findViewById(R.id.btn_share);
		if(btn != null) {
			if(!Features.hasUserSelection())
				btn.setOnClickListener(this);
			else
				btn.setVisibility(View.GONE);
		}
		btn = (Button) findViewById(R.id.btn_feedback);
		if(btn != null) {
			if(!Features.hasUserSelection())
				btn.setOnClickListener(this);
			else
				btn.setVisibility(View.GONE);
		}

		// The news button appears only when cached news exists and the advanced action bar is off.
		if(IO_Util.hasNews(this) && !Features.hasAdvancedActionbar()) {
			Button newsButton = (Button)findViewById(R.id.btn_news);
			newsButton.setVisibility(View.VISIBLE);
			newsButton.setOnClickListener(this);
		}

		// Light, orgon and music buttons share one pattern: shown and enabled when their module is
		// supported, gone otherwise.
		btn = (Button) findViewById(R.id.btn_lightTest);
		if(Modules.hue.isSupported()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
			btn.setEnabled(true);
		} else
			btn.setVisibility(View.GONE);

		btn = (Button) findViewById(R.id.btn_orgonTest);
		if(Modules.orgon.isSupported()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
			btn.setEnabled(true);
		} else
			btn.setVisibility(View.GONE);

		btn = (Button) findViewById(R.id.btn_musicTest);
		if(Modules.music.isSupported()) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
			btn.setEnabled(true);
			// The music button's click opens this context menu (see the btn_musicTest case in
			// onClick), so the menu must be registered here.
			registerForContextMenu(btn);
		} else
			btn.setVisibility(View.GONE);

		// Warns at startup when the diode module runs out soon; unlike the alerts in onClick, no
		// follow-up runnable is passed.
		if(Modules.diode.runsOutSoon()) {
			new ModuleAlert(this, getString(R.string.diode), 7, ModuleAlert.Bookable.MODULE, null).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs on every focus regain, such as returning from another activity or closing a dialog, so
	 * button states reflect current login and network state.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		if(hasFocus) {
			Button btn = (Button)findViewById(R.id.btn_sendCheckList);
			// Applies only when at most one checklist is allowed. Toggling happens when checklist
			// 0 has items but the send button is disabled, or is empty but the button is enabled;
			// for example, 3 items with a disabled button flips both send and clear to enabled.
			// This relies on the two buttons always sharing one state.
			if((DataSingleton.get().getLength((byte)0)) > 0 && !btn.isEnabled() && Features.getMaxChecklists() == 1
					|| (DataSingleton.get().getLength ((byte)0)) == 0 && btn.isEnabled() && Features.getMaxChecklists() == 1)
				toggleCheckListButtons();

			// In the online, logged-in branch the self test is always blue, and the other tests
			// are blue unless offline mode is set. In the other branch the self test is blue only
			// in offline mode, so offline mode keeps the self test available without a network.
			if(NetworkUtility.isOnline(getApplicationContext()) && !DataSingleton.get().SID.isEmpty()) {
				View selfTestView = findViewById(R.id.btn_selftest);
				if(selfTestView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) selfTestView, true);
				}
				View quickTestView = findViewById(R.id.btn_quicktest);
				if(quickTestView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) quickTestView, !Config.offline);
				}
				View objectTestView = findViewById(R.id.btn_objecttest);
				if(objectTestView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) objectTestView, !Config.offline);
				}
				View prepSendView = findViewById(R.id.btn_prepSend);
				if(prepSendView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) prepSendView, !Config.offline);
				}
				View groupTestView = findViewById(R.id.btn_grouptest);
				if(groupTestView != null && groupTestView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) groupTestView, !Config.offline);
				}
				View shareView = findViewById(R.id.btn_share);
				if(shareView != null) {
					shareView.setEnabled(true);
				}

				View feedbackView = findViewById(R.id.btn_feedback);
				if(feedbackView != null) {
					feedbackView.setEnabled(true);
				}

				View lightTestView = findViewById(R.id.btn_lightTest);
				if(lightTestView.getVisibility() == View.VISIBLE) {
					lightTestView.setEnabled(true);
				}

				View orgonTestView = findViewById(R.id.btn_orgonTest);
				if(orgonTestView.getVisibility() == View.VISIBLE) {
					orgonTestView.setEnabled(true);
				}

				View musicTestView = findViewById(R.id.btn_musicTest);
				if(musicTestView.getVisibility() == View.VISIBLE) {
					musicTestView.setEnabled(true);
				}

				// Send-now is enabled only when checklist 1 is ready to send, as isSendNowPossible
				// decides.
				if(sendNowButton != null)
					sendNowButton.setEnabled(isSendNowPossible());

			} else {
				View selfTestView = findViewById(R.id.btn_selftest);
				if(selfTestView.getVisibility() == View.VISIBLE)
					setButtonState((LinearLayout) selfTestView, Config.offline);
				View quickTestView = findViewById(R.id.btn_quicktest);
				if(quickTestView.getVisibility() == View.VISIBLE)
					setButtonState((LinearLayout) quickTestView, false);
				View objectTestView = findViewById(R.id.btn_objecttest);
				if(objectTestView.getVisibility() == View.VISIBLE)
					setButtonState((LinearLayout) objectTestView, false);
				View prepSendView = findViewById(R.id.btn_prepSend);
				if(prepSendView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) prepSendView, false);
				}
				View groupTestView = findViewById(R.id.btn_grouptest);
				if(groupTestView != null && groupTestView.getVisibility() == View.VISIBLE) {
					setButtonState((LinearLayout) groupTestView, false);
				}
				View shareView = findViewById(R.id.btn_share);
				if(shareView != null) {
					shareView.setEnabled(false);
				}

				View feedbackView = findViewById(R.id.btn_feedback);
				if(feedbackView != null) {
					feedbackView.setEnabled(false);
				}

				View lightTestView = findViewById(R.id.btn_lightTest);
				if(lightTestView.getVisibility() == View.VISIBLE) {
					lightTestView.setEnabled(false);
				}

				View orgonTestView = findViewById(R.id.btn_orgonTest);
				if(orgonTestView.getVisibility() == View.VISIBLE) {
					orgonTestView.setEnabled(false);
				}

				View musicTestView = findViewById(R.id.btn_musicTest);
				if(musicTestView.getVisibility() == View.VISIBLE) {
					musicTestView.setEnabled(false);
				}

				if(sendNowButton != null)
					sendNowButton.setEnabled(false);
			}
			// Shows the current user's future text only when it is non-empty and the user allows
			// it; otherwise the view is hidden and cleared. With no current user or no such view,
			// the text is left untouched.
			TextView home = (TextView) findViewById(R.id.tv_starttext);
			if(DataSingleton.get().currentUser != null && home != null) {
				String text = DataSingleton.get().currentUser.getFutureText();
				if (!text.isEmpty() && DataSingleton.get().currentUser.showFutureText()) {
					home.setText(text);
					home.setVisibility(View.VISIBLE);
				}
				else {
					DebugUtility.log("No start entry found");
					home.setVisibility(View.GONE);
					home.setText("");
				}
			}

			if (menu != null) {
				// The retry-login item is visible only while there is no session ID.
				menu.findItem(R.id.action_retry_login).setVisible(DataSingleton.get().SID.isEmpty());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns false in offline mode. Otherwise it reads checklist 1's metadata for the current
	 * user, needs a "conf" key in it, and needs checklist 1 to be non-empty; metadata with "conf"
	 * but zero items still gives false. A read or parse error shows a toast and gives false.
	 * currentUser must be set before this is called.
	 */
	private boolean isSendNowPossible() {
		if(Config.offline)
			return false;

		boolean ready = true;
		try {
			JSONObject meta = IO_Util.getCheckListMetaData(DataSingleton.get().currentUser.getID(), (byte)1, this);
			ready = meta != null && meta.has("conf");
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			ready = false;
		}
		return ready && DataSingleton.get().getLength((byte) 1) > 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the global backToSelection flag whenever this screen resumes, so the flag does
		// not stay set after the screen has been reached.
		if(Const.backToSelection)
			Const.backToSelection = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Offline mode refuses a login, an online device starts it through StartActivity, and a
		// device without a network gets a prompt to connect.
		if (item.getItemId() == R.id.action_retry_login) {
			if (Config.offline)
				Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			else if (NetworkUtility.isOnline(getApplicationContext()))
				StartActivity.triggerLogin(this);
			else
				Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onBackPressed() {
		// With user selection or the intro shown, back behaves normally; otherwise finishAffinity
		// closes this activity together with the ones below it in the task that share its
		// affinity. finishAffinity requires API 16, hence the TargetApi annotation.
		if(Features.hasUserSelection() || !Config.skipIntro)
			super.onBackPressed();
		else
			finishAffinity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Flips both checklist buttons together; callers rely on the two buttons starting in the same
	 * state.
	 */
	private void toggleCheckListButtons() {
		Button btn = (Button)findViewById(R.id.btn_sendCheckList);
		btn.setEnabled(!btn.isEnabled());

		btn = (Button)findViewById(R.id.btn_clearCheckList);
		btn.setEnabled(!btn.isEnabled());
	}

	/**
	 * Changes only the label color (blue or red) and does not enable or disable the view, so each
	 * click case runs its own offline, network and login checks.
	 */
	private void setButtonState(LinearLayout btn, boolean enabled) {
		if(enabled)
			((TextView) btn.getChildAt(0)).setTextColor(DataUtility.getColor(R.color.blue_normal, this));
		else
			((TextView) btn.getChildAt(0)).setTextColor(DataUtility.getColor(R.color.red_normal, this));
	}

	/**
	 * This runnable and the three below are passed to ModuleAlert as the action that follows the
	 * alert, or are run directly when the module is not close to running out.
	 */
	private final Runnable launchOrgonTest = new Runnable() {
		@Override
		public void run() {
			Intent orgonIntent = new Intent(getApplicationContext(), TestActivity.class);
			orgonIntent.putExtra("test_type", TestType.ORGON);
			startActivity(orgonIntent);
		}
	};

	private final Runnable launchMusicTest = new Runnable() {
		@Override
		public void run() {
			// Unless the rules are skipped, the rules dialog is shown and wraps the same runnable
			// that the skip path runs directly.
			if(!Config.skipTestRules)
				showRules(FlowController.getOnTestRules(MainActivity.this, TestType.MUSIC), "test");
			else
				FlowController.getOnTestRules(MainActivity.this, TestType.MUSIC).run();
		}
	};

	private final Runnable launchMusicManualSend = new Runnable() {
		@Override
		public void run() {
			// Clears any previous DB selection so that only DB 78986 is selected when the list is
			// generated; if that DB is missing, an error toast is shown instead.
			DataSingleton.get().clearDBSelection();
			DB db = DataSingleton.get().getDBbyID(78986);
			if(db == null)
				Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
			else {
				db.setSelected(true);
				// The request uses task 4, which onFinishedRequest turns into the entry selection
				// screen.
				new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(MainActivity.this))
						.execute(IO_Util.generateDBList(DataSingleton.get().getDBs(), null, (short) -1));
			}
		}
	};

	private final Runnable launchLightTest = new Runnable() {
		@Override
		public void run() {
			// A ready hue setup starts the test at once; otherwise the user chooses between
			// configuring the light (positive) and using the display (neutral), which is handled
			// in onClick(DialogInterface, int).
			if(Modules.hue.isHueReady())
				startLightTest();
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setPositiveButton(R.string.light, MainActivity.this);
				builder.setNeutralButton(R.string.display, MainActivity.this);
				builder.setNegativeButton(R.string.cancel, null);
				builder.setTitle(R.string.choice_light);
				builder.show();
			}
		}
	};

	@Override
	public void onClick(View view) {
		DebugUtility.log("lifecycle", "Main.onClick");
		switch(view.getId()) {
			case R.id.btn_selftest:
				// Order of checks: module off with no credits leads to an info web page (task =
				// button id), then connectivity and login, both skipped in offline mode, then
				// loaded DBs, then rules. A device with no DBs gets "data not ready" even when it
				// is online and logged in.
				if(!Modules.tests.isActivated() && !Modules.tests.useCredits()) {
					Toast.makeText(getApplicationContext(), R.string.module_tests_disabled, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
					intent.putExtra("task", view.getId());
					startActivity(intent);
				} else if(!NetworkUtility.isOnline(getApplicationContext()) && !Config.offline)
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
				else if(DataSingleton.get().SID.isEmpty() && !Config.offline)
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
				else if(DataSingleton.get().getDBs().length == 0)
					Toast.makeText(getApplicationContext(), R.string.data_not_ready, Toast.LENGTH_SHORT).show();
				else if(!Config.skipTestRules)
					showRules(FlowController.getOnTestRules(this, TestType.SELF), "test");
				else
					(FlowController.getOnTestRules(this, TestType.SELF)).run();
				break;

			// When the rules are not skipped, the rules are shown straight after the module check;
			// the connectivity and login checks apply only when the rules are skipped.
			case R.id.btn_objecttest:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
				} else if(!Modules.tests.isActivated() && !Modules.tests.useCredits()) {
					Toast.makeText(getApplicationContext(), R.string.module_tests_disabled, Toast.LENGTH_LONG).show();
				} else if(!Config.skipTestRules)
					showRules(FlowController.getOnTestRules(this, TestType.OBJECT), "test");
				else if(!NetworkUtility.isOnline(getApplicationContext()))
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
				else if(DataSingleton.get().SID.isEmpty())
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
				else
					(FlowController.getOnTestRules(this, TestType.OBJECT)).run();
				break;

			case R.id.btn_prepSend:
				// As with the object test, the login check applies only when the send rules are
				// skipped.
				if(!Config.skipSendRules)
					showRules(FlowController.getOnSendRules(this), "send");
				else if(DataSingleton.get().SID.isEmpty())
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
				else
					(FlowController.getOnSendRules(this)).run();
				break;

			case R.id.btn_send:
				// Uses checklist 1, the same list that isSendNowPossible inspects and that
				// onFinishedRequest task 9 sends.
				FlowController.checkSendPermission(DataSingleton.get().getCheckListItems((byte)1), false, this);
				break;

			case R.id.btn_sendCheckList:
				if(Config.skipSendExplanation)
					(FlowController.getOnSendExplanation(this, null)).run();
				else
					showRules(FlowController.getOnSendExplanation(this, null), "sendExpl");
				break;

			case R.id.btn_clearCheckList:
				// After the chosen list is cleared, a single-checklist setup flips the send and
				// clear buttons, since checklist 0 is now empty.
				PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {
					@Override
					public void onListSelected(byte selected) {
						DataSingleton.get().clearCheckList(selected);
						if(Features.getMaxChecklists() == 1)
							toggleCheckListButtons();
					}
				});
				break;

			case R.id.btn_testLog:
				if(Features.hasExtendedLog()) {
					startActivity(new Intent(getApplicationContext(), ExtendedLogviewActivity.class));
				} else
					startActivity(new Intent(getApplicationContext(), LogviewActivity.class));
				break;

			case R.id.btn_grouptest:
				// Each guard breaks out of the switch on its own, so a failed guard never reaches
				// the batch selection.
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				} else if(!NetworkUtility.isOnline(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
					break;
				} else if(DataSingleton.get().SID.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
					break;
				}
				// With no batches, the message names serial or group tests depending on the serial
				// test feature.
				if(DataSingleton.get().batches.length == 0) {
					if(Features.hasSerialTest()) {
						Toast.makeText(getApplicationContext(), R.string.no_serial_tests, Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getApplicationContext(), R.string.no_group_tests, Toast.LENGTH_SHORT).show();
					break;
				} else {

					SelectionDialog<BatchTest> selection = new SelectionDialog<BatchTest>(this, R.string.pick_batch, DataSingleton.get().batches) {
						@Override
						public boolean filterItem(BatchTest item) {
							return true;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picked index becomes currentBatch, and a temporary group with ID
							// -1 holding only the current user is built; the result arrives in
							// onActivityResult under request code 101.
							DataSingleton.get().currentBatch = (short) which;
							DataSingleton.get().currentGroup = new Group((short) -1, "Temp");
							DataSingleton.get().currentGroup.addMember(DataSingleton.get().currentUser.getID());
							Intent batchIntent = new Intent(getApplicationContext(), TestActivity.class);
							batchIntent.putExtra("test_type", TestType.GROUP);
							batchIntent.putExtra("testIndex", (short) 0);
							startActivityForResult(batchIntent, 101);
						}
					};

					// With exactly one batch and APP_MODE 15 or 16, the picker is skipped and its
					// own click handler runs for index 0 with a created but unshown dialog.
					if (DataSingleton.get().batches.length == 1 && (16 == App.APP_MODE || 15 == App.APP_MODE)) {
						selection.onClick(selection.create(), 0);
					} else {
						selection.show();
					}
				}
				break;

			case R.id.btn_hints:
			case R.id.btn_causes:
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				intent.putExtra("task", view.getId());
				startActivity(intent);
				break;

			case R.id.btn_quicktest:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				} else if(!NetworkUtility.isOnline(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
					break;
				} else if(DataSingleton.get().SID.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
					break;
				}

				Intent quickTestIntent = new Intent(getApplicationContext(), TestActivity.class);
				quickTestIntent.putExtra("test_type", TestType.QUICK);
				startActivity(quickTestIntent);
				break;

			case R.id.btn_share:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}
				Intent shareIntent = new Intent(getApplicationContext(), EmailActivity.class);
				shareIntent.putExtra("mode", "share");
				startActivity(shareIntent);
				break;

			case R.id.btn_feedback:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}
				Intent feedbackIntent = new Intent(getApplicationContext(), EmailActivity.class);
				feedbackIntent.putExtra("mode", "feedback");
				startActivity(feedbackIntent);
				break;

			case R.id.btn_news:
				String news = null;
				try {
					// On a read error, news stays null, so no dialog is shown after the toast.
					news = FS_Utility.fileGetCache("news.html", this);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
					DebugUtility.logException(e);
				}
				if(news != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.news);
					builder.setMessage(NetworkUtility.parseHTML(news));
					builder.setNeutralButton(R.string.OK, null);
					AlertDialog alert = builder.create();
					// The link movement method must be set after show(), once the dialog's message
					// TextView exists, so links in the parsed HTML respond to taps.
					alert.show();

					((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
				break;

			case R.id.btn_lightTest:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}

				// In credit mode, the light DB must exist and its cost must not exceed the user's
				// credits; for example, a cost of 5 with 3 credits is refused.
				if(Modules.hue.useCredits()) {
					DB db = DataSingleton.get().getDBbyID(TestActivity.LIGHT_DB);
					if(db == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setNeutralButton(R.string.OK, null);
						builder.setTitle(R.string.error);
						builder.setMessage(R.string.database_not_found);
						builder.show();

						break;
					}
					if(db.getCredits() > DataSingleton.get().userCredits) {
						Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
						break;
					}
				}

				// Reaching the web page below means the module is neither activated nor
				// credit-based, and the page opens with the button ID as its task.
				if(Modules.hue.isActivated() || Modules.hue.useCredits()) {
					if(Modules.hue.runsOutSoon())
						new ModuleAlert(this, getString(R.string.lightTest), 4, ModuleAlert.Bookable.MODULE, launchLightTest).show();
					else
						launchLightTest.run();
					break;
				}

				Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
				webIntent.putExtra("task", view.getId());
				startActivity(webIntent);
				break;

			case R.id.btn_orgonTest:
				if(Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}

				// Same gate as the light test, applied to the orgon DB.
				if(Modules.orgon.useCredits()) {
					DB db = DataSingleton.get().getDBbyID(TestActivity.ORGON_DB);
					if(db == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setNeutralButton(R.string.OK, null);
						builder.setTitle(R.string.error);
						builder.setMessage(R.string.database_not_found);
						builder.show();

						break;
					}
					if(db.getCredits() > DataSingleton.get().userCredits) {
						Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
						break;
					}
				}

				if(Modules.orgon.isActivated() || Modules.orgon.useCredits()) {
					if(Modules.orgon.runsOutSoon())
						new ModuleAlert(this, getString(R.string.orgonTest), 5, ModuleAlert.Bookable.MODULE, launchOrgonTest).show();
					else
						launchOrgonTest.run();
					break;
				}

				Intent intent1 = new Intent(getApplicationContext(), WebViewActivity.class);
				intent1.putExtra("task", view.getId());
				startActivity(intent1);
				break;

			case R.id.btn_musicTest:
				// The actual choices are in the context menu built in onCreateContextMenu and
				// handled in onContextItemSelected.
				view.showContextMenu();
				break;

			default:
				DebugUtility.log("Unbekannte ID!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 101 is the batch test started from the batch picker; code 9 re-runs the send
		// permission check on checklist 1 only when the web page asks for it with
		// RESULT_CHECK_PERM_AGAIN.
		if (requestCode == 101) {
			SelectUserMed.onBatchIterationDone(resultCode, data, this, null, false);
		} else if(requestCode == 9 && resultCode == WebViewActivity.RESULT_CHECK_PERM_AGAIN) {
			FlowController.checkSendPermission(DataSingleton.get().getCheckListItems((byte)1), false, this);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reached from launchLightTest when hue is ready, and from the display choice in the light
	 * dialog; it repeats the offline, network and login guards because both routes can run later
	 * than the click.
	 */
	void startLightTest() {
		if(Config.offline)
			Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
		else if(!NetworkUtility.isOnline(getApplicationContext()))
			Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
		else if(DataSingleton.get().SID.isEmpty())
			Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
		else {
			Intent lightIntent = new Intent(getApplicationContext(), TestActivity.class);
			lightIntent.putExtra("test_type", TestType.LIGHT);
			startActivity(lightIntent);


		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The negative button has a null listener and only dismisses, so the else branch handles
		// the neutral (display) choice.
		if(which == DialogInterface.BUTTON_POSITIVE) {
			Toast.makeText(getApplicationContext(), R.string.hue_not_ready, Toast.LENGTH_LONG).show();
			startActivity(new Intent(getApplicationContext(), HueConfigActivity.class));
		} else {
			startLightTest();
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object data) {
		// A null success is ignored for every task; task 4 opens the entry selection in "FS" mode
		// only on success.
		if(task == 4) {
			if(success != null && success.booleanValue()) {
				Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
				intent.putExtra("mode", "FS");
				// data is cast to Result[] for task 4, so that request must deliver an array of
				// Result.
				intent.putExtra("results", (Result[])data);
				startActivity(intent);
			}
		} else if(task == 9) {
			if (success != null) {
				if (success) {
					SendData sendData = (SendData) data;
					try {
						// The send configuration is parsed from the "conf" object of checklist 1's
						// metadata, the key whose presence isSendNowPossible checks; harmonization
						// starts only when logOneTimeJob returns true.
						SendConfig conf = SendConfig.parse(IO_Util.getCheckListMetaData(DataSingleton.get().currentUser.getID(), (byte) 1, this).optJSONObject("conf"));
						if(FlowController.logOneTimeJob(conf, SendMode.BOX, sendData, DataSingleton.get().getCheckListItems((byte) 1), this))
							FlowController.startHarmonization(conf.duration, sendData, SendMode.BOX, 0, false, this);
					} catch (IOException | JSONException e) {
						e.printStackTrace();
						DebugUtility.logException(e);
						Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show();
					}
				} else
					WebViewActivity.loadURLforDeniedPermission(this, task, (SendData) data);
			}
		} else if(task == NetworkUtility.TASK_LOGIN && success != null && success && DataSingleton.get().getDBs().length == 0) {
			// a start without network loaded no DBs: they come with the sign-in, as on the user selection
			new NetworkUtility((byte) 2).setDialog(PopupController.getProgressDialog(this)).execute();
		}
	}

	/**
	 * These IDs serve both as menu item IDs and as their display order in onCreateContextMenu.
	 */
	private static final byte MENU_SOUND_TEST = 1;
	private static final byte MENU_SEND_STATIC_SOUND = 2;
	private static final byte MENU_SEND_OLD_SOUND = 3;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v.getId() == R.id.btn_musicTest) {
			menu.setHeaderTitle(R.string.choose_action);
			menu.add(Menu.NONE, MENU_SOUND_TEST, 1, R.string.startTest);
			menu.add(Menu.NONE, MENU_SEND_STATIC_SOUND, 2, "feste Frequenz abspielen");
			menu.add(Menu.NONE, MENU_SEND_OLD_SOUND, 3, "Testergebnis erneut abspielen");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_SOUND_TEST:
				if(Config.offline)
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
				else if(!Modules.music.isActivated() && !Modules.music.useCredits()) {
					Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
					intent.putExtra("task", R.id.btn_musicTest);
					startActivity(intent);
				} else {
					if(Modules.music.runsOutSoon())
						new ModuleAlert(this, getString(R.string.musicTest), 12, ModuleAlert.Bookable.MODULE, launchMusicTest).show();
					else
						launchMusicTest.run();
				}
				break;

			case MENU_SEND_STATIC_SOUND:
				if(Config.offline)
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
				else {
					// In credit mode, DB 78986, the same DB that launchMusicManualSend selects,
					// must exist and be affordable before sending.
					if(Modules.music.useCredits()) {
						DB db = DataSingleton.get().getDBbyID(78986);
						if(db == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setNeutralButton(R.string.OK, null);
							builder.setTitle(R.string.error);
							builder.setMessage(R.string.database_not_found);
							builder.show();

							break;
						}
						if(db.getCredits() > DataSingleton.get().userCredits) {
							Toast.makeText(getApplicationContext(), R.string.too_few_credits, Toast.LENGTH_LONG).show();
							break;
						}
					}

					if(!Modules.music.isActivated() && !Modules.music.useCredits()) {
						Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
						intent.putExtra("task", R.id.btn_musicTest);
						startActivity(intent);
					} else {
						if(Modules.music.runsOutSoon())
							new ModuleAlert(this, getString(R.string.musicTest), 12, ModuleAlert.Bookable.MODULE, launchMusicManualSend).show();
						else
							launchMusicManualSend.run();
					}
				}
				break;

			case MENU_SEND_OLD_SOUND:
				// Replaying an earlier result has no offline or module check and simply opens
				// SelectSoundActivity.
				Intent intent = new Intent(getApplicationContext(), SelectSoundActivity.class);
				startActivity(intent);
				break;

			default:
				DebugUtility.logError("noch nicht implementierte Kontext-Option");
		}
		return true;
	}
}
