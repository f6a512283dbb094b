/*
 * Collects the send parameters for a set of test results and then starts either an immediate send
 * or a stored repetition job. onCreate reads the results and an optional preset SendConfig from
 * the intent, builds the duration, output-mode and repetition controls, and enables them according
 * to features, modules and screen size. A send button click in onClick checks the network, login,
 * output choice, night schedule and calibration. It then asks FlowController for permission, or
 * first offers to save the list. The permission answer arrives in onFinishedRequest, where a
 * background task builds a RepetitionJob or starts harmonization or orgon playback. The toggle
 * methods keep the mutually exclusive options (breaks, repetition, orgon, mono) consistent
 * whenever one of them changes.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Activity in which the parameters for the send are selected.<br/>
 * <br/>
 * Call with two parameters<br/>
 *  - the results to send under {@link #EXTRA_RESULTS} as {@link com.belrinex.BioRes.model.Result} array<br/>
 *  - optionally a SendConfig under {@link #EXTRA_CONFIG_PARAMS} with the parameters to preset<br/>
 *
 */
public class SendConfigActivity extends AJAX_Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
		DialogInterface.OnClickListener {
	public static final String EXTRA_RESULTS = null;
	static final String EXTRA_CONFIG_PARAMS = "sendConfig";
	
	private RadioButton rbNow;
	private RadioButton rbRepeat;
	private EditText et_start;
	private EditText et_repeat;
	private EditText et_repeatFor;
	private Spinner selectRepeat;
	private Spinner selectRepeatFor;
	private RadioGroup rgRep;

	private CheckBox useBreaks;
	private Button repExpl;
	private CheckBox airplane;
	private Spinner durationSpinner;

	private RadioButton rbGrid;
	private RadioButton rbFull;
	private RadioButton rbOrgon;
	private RadioButton rbMono;

	/**
	 * The items to send, filled once in onCreate. Jobs get their own array through Arrays.copyOf,
	 * and forceMusicOutput looks only at element 0.
	 */
	private com.belrinex.BioRes.model.Result[] results;
	/**
	 * Set on every send click that passes the first checks; its view id is later handed to
	 * startHarmonization, so it must be set before the permission request returns.
	 */
	private Button pressedButton;

	/**
	 * Computed once in onCreate before any view exists; when false, toggleRepeatCB keeps the
	 * repetition option disabled and forces "now".
	 */
	private boolean showUseRep;
	
    /**
     * Locale date format of the device; it writes the default start date into et_start and parses
     * that text back in doInBackground, so both sides must use this same instance.
     */
    DateFormat dateFormat;
    /**
     * Set only by the send button of the send-or-save dialog so that the replayed onClick skips
     * that dialog; nothing in this class sets it back to false.
     */
    private boolean confirmedSend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra can arrive as a Result[] or as a plain Object[]; the else branch casts each
		// element into a new Result[] so the rest of the class can rely on the typed array.
		Object results = getIntent().getExtras().get(EXTRA_RESULTS);
		if (results instanceof com.belrinex.BioRes.model.Result[]) {
			this.results = (com.belrinex.BioRes.model.Result[]) results;
		} else {
			Object[] workaround = (Object[]) results;
			this.results = new com.belrinex.BioRes.model.Result[workaround.length];
			for (short i=0; i<workaround.length; i++) {
				this.results[i] = (com.belrinex.BioRes.model.Result) workaround[i];
			}
		}
		SendConfig config = (SendConfig) getIntent().getExtras().get(EXTRA_CONFIG_PARAMS);
		// Repetition is offered only with the send-schedule feature, for non-special tests, for
		// non-music tests and when the first result is not forced to music output.
		showUseRep = Features.hasSendSchedule() && !isSpecialTest() && getTestType() != TestType.MUSIC && !forceMusicOutput();
		
		setContentView(R.layout.activity_send_config);
		
		et_start = (EditText) findViewById(R.id.et_start);
		et_repeat = (EditText) findViewById(R.id.et_repeat);
		et_repeatFor = (EditText) findViewById(R.id.et_repeat_for);

		selectRepeat = (Spinner) findViewById(R.id.select_repeat);
		selectRepeatFor = (Spinner) findViewById(R.id.select_repeat_for);

		Button btn_expl = (Button) findViewById(R.id.btn_airplane_expl);
		btn_expl.setText("?");
		btn_expl.setOnClickListener(this);
		
		repExpl = (Button) findViewById(R.id.btn_repetition_expl);
		airplane = (CheckBox) findViewById(R.id.cb_airplane_mode);
		airplane.setOnCheckedChangeListener(this);
		rbNow = (RadioButton) findViewById(R.id.rb_now);
		rbRepeat = (RadioButton) findViewById(R.id.rb_repeat);
		rgRep = (RadioGroup) findViewById(R.id.rg_repetition);
		rbRepeat.setOnCheckedChangeListener(this);
		useBreaks = (CheckBox) findViewById(R.id.cb_useInterruption);
		useBreaks.setOnCheckedChangeListener(this);

		rbOrgon = (RadioButton) findViewById(R.id.rb_orgon);
		
		rbMono = (RadioButton) findViewById(R.id.rb_mono);
		rbFull = (RadioButton) findViewById(R.id.rb_fullscreen);
		rbGrid = (RadioButton) findViewById(R.id.rb_grid);
		
		if (!Features.hasMonochromeSending()) {
			rbMono.setVisibility(View.GONE);
		}

		dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		
		Const.forceSend = false;
		
		if (!Features.hasSendToPerson()) {
			findViewById(R.id.btn_sendNowPerson).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_sendNowPerson).setOnClickListener(this);
		}//if
		
		findViewById(R.id.btn_sendNowObject).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		if (DataSingleton.get().mali) {
			Button btn = (Button) findViewById(R.id.btn_sendNowMali);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}//if
		if (DataSingleton.get().uta) {
			Button btn = (Button) findViewById(R.id.btn_sendNowUta);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}//if

		durationSpinner = (Spinner) findViewById(R.id.sel_duration);
		//add the selectable durations (in minutes)
		ArrayAdapter<String> durationsAdapter = new ArrayAdapter<String>(this, R.layout.listitem_simple);
		durationsAdapter.setDropDownViewResource(R.layout.listitem_simple);
		durationSpinner.setAdapter(durationsAdapter);
		byte i;
		float length;
		String unit;
		// Each duration is in minutes and is labelled by range: exactly 1 and exactly 60 are
		// singular, below 60 stays in minutes, below a day is divided by 60 into hours, and
		// anything else is shown as one day.
		for (i=0; i<Const.durations.length; i++) {
			if (Const.durations[i] == 1) {
				unit = getString(R.string.minute);
				length = 1;
			} else if (Const.durations[i] > 1 && Const.durations[i] < 60) {
				unit = getString(R.string.minutes);
				length = Const.durations[i];
			} else if (Const.durations[i] == 60) {
				unit = getString(R.string.hour);
				length = 1;
			} else if (Const.durations[i] > 60 && Const.durations[i] < 24*60) {
				unit = getString(R.string.hours);
				length = Const.durations[i] / 60;
			} else {
				unit = getString(R.string.day);
				length = 1;
			}
			// Whole values get no decimals, so 30 becomes "30 minutes" and 120 becomes "2 hours";
			// only a fractional length shows one decimal place.
			if ( (int) length == length ) {
				durationsAdapter.add(String.format("%.0f", length) + " " + unit);
			} else {
				durationsAdapter.add(String.format("%.1f", length) + " " + unit);
			}
		}
		// The preset duration is stored in seconds, so it is divided by 60 before being matched
		// against the minute list; for example, 1800 seconds gives 30.0 and selects the 30-minute
		// entry, while a value not in the list leaves the spinner at its default.
		if (config != null) {
			byte index = -1;
			length = config.duration / 60f;
			for (i=0; i<Const.durations.length; i++) {
				if (Const.durations[i] == length) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				durationSpinner.setSelection(index);
			}
		} else {
			durationSpinner.setSelection(0);
		}
		durationSpinner.setOnItemSelectedListener(this);

		RadioGroup group = (RadioGroup) findViewById(R.id.rg_size);
		// Output modes only apply to non-music, non-special tests that are not forced to music;
		// otherwise the whole output group and the breaks checkbox are hidden.
		if (getTestType() != TestType.MUSIC && !isSpecialTest() && !forceMusicOutput()) {
			toggleSoundRBs();
			group.setOnCheckedChangeListener(this);
			
			// Fullscreen and grid are enabled only when the sendMore module is active or paid by
			// credits, the test is not orgon, and DataUtility has options for this exact screen
			// resolution.
			if (Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) {
				// Bildschirmauflösung holen
				if (getTestType() != TestType.ORGON) {
					Point size = DataUtility.getScreenSize(this);
					SendOptions opts = DataUtility.getSendOptions(size.x, size.y);
					DebugUtility.logError("res", size.x + "x" + size.y);
					if (opts != null) {
						if (opts.isFullscreenAllowed()) {
							rbFull.setEnabled(true);
							// isCalibrated is reached here only after isFullscreenAllowed returned
							// true, which it requires; an uncalibrated device is sent to
							// calibration right away.
							if (!isCalibrated()) {
								FlowController.startCalibration(this);
							}
						}//fullscreen

						if (opts.isGridAllowed()) {
							rbGrid.setEnabled(true);
						}
					}//opts
				}
			}//Modules.sendMore
			
		} else {
			disableOutputSelection(group);
		}//if TestType
		
		// Must run after toggleSoundRBs and the sendMore block, because it reads the enabled state
		// they just set on the orgon, fullscreen and grid buttons.
		if (onlyHasSingleBox()) {
			disableOutputSelection(group);
		} else if (Modules.powerPack.isActivated()) {
			useBreaks.setVisibility(View.GONE);
			rbGrid.setVisibility(View.GONE);
			rbFull.setVisibility(View.GONE);
			rbOrgon.setVisibility(View.GONE);
		}//if
		
		// The preset mode is mapped to its button, with BOX and any unknown mode going to the
		// single-box button. The button is only checked if it is enabled on this device; otherwise
		// it is reported in the tested-settings text below.
		RadioButton btn = null;
		if (config != null) {
			switch (config.mode) {
				case GRID:
					btn = rbGrid;
					break;
				case FULL:
					btn = rbFull;
					break;
				case MONO:
					btn = rbMono;
					break;
				case ORGON:
					btn = rbOrgon;
					break;
				case BOX:
					//no "break" because the default is BOX
				default:
					btn = (RadioButton) findViewById(R.id.rb_single);
					break;
			}
			if (btn.isEnabled()) {
				group.check(btn.getId());
			}
		} else {
			group.check(R.id.rb_single);
		}

		// multiple send jobs
		if (!Features.hasSendSchedule() || isSpecialTest() || getTestType() == TestType.MUSIC || DataSingleton.get().currentUser.getID() <= -1) {
			findViewById(R.id.ll_repetition).setVisibility(View.GONE);
			rgRep.setVisibility(View.GONE);
			repExpl.setVisibility(View.GONE);
		} else {
			//repetition times
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter.addAll(new String[] { getString(R.string.days), getString(R.string.weeks) });
			selectRepeat.setAdapter(adapter);
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			adapter1.addAll(new String[] { getString(R.string.days), getString(R.string.weeks) });
			selectRepeatFor.setAdapter(adapter1);
			
			Date now = new Date();
			// If the night schedule start time is already past, the default start date is tomorrow
			// (now plus 86400000 ms, one day), matching the start-date check in doInBackground.
			if (Config.startNight.isBefore(new Time(now))) {
				//the night schedule has already started today, so start tomorrow
				et_start.setText(dateFormat.format(new Date(now.getTime() + 86400000)));
			} else {
				et_start.setText(dateFormat.format(now));
			}
			// A preset with more than one repetition preselects "repeat" and copies its interval
			// and count, which are in days because the unit spinners default to position 0.
			if (config != null && config.repetition > 1) {
				rbRepeat.setChecked(true);
				et_repeat.setText("" + config.interval);
				et_repeatFor.setText("" + config.repetition);
			} //if repeat
			toggleRepeatCB();
			repExpl.setText("?");
			repExpl.setOnClickListener(this);
		}
		//set default values depending on the repetition test
		if (config == null || config.repetition < 2) {
			rbNow.setChecked(true);
		}

		// alert if last module
		if (Modules.send.runsOutSoon()) {
			new ModuleAlert(this, getString(R.string.mod_send_simple),
					1, ModuleAlert.Bookable.MODULE, null).show();
		}
		
		// Runs after the duration spinner and mode buttons are set so the breaks checkbox reflects
		// the preselected duration.
		toggleBreakCB();
		
		if (config != null) {
			TextView tv = (TextView) findViewById(R.id.tv_tested_settings);
			StringBuilder text = new StringBuilder();
			// The tested repetition is only spelled out when the user could book the schedule but
			// does not have it, or when the mode is orgon. For example, interval 2 and repetition
			// 10 reads as a repetition every 2 days for 10 days.
			boolean couldHaveRepeat = Features.isSendScheduleSupported() && !Features.hasSendSchedule();
			if (couldHaveRepeat || config.mode == SendMode.ORGON) {
				if (config.repetition > 1) {
					String rep = getString(R.string.repetition) + ' ';
					text
						.append(rep).append(getString(R.string.every)).append(' ')
						.append(config.interval).append(' ').append(getString(R.string.days)).append(' ')
						.append(getString(R.string.for_)).append(' ')
						.append(config.repetition).append(' ').append(getString(R.string.days)).append('\n');
				}
			}
			
			if (Modules.sendMore.isSupported()) {
				if (btn == null) {
					text.append(getString(R.string.outputSettings)).append(": ").append(config.mode.name()).append('\n');
				} else {
					if (!btn.isEnabled()) {
						text.append(getString(R.string.outputSettings)).append(": ").append(btn.getText()).append('\n');
					}
				}//if btn
			}//if Modules.sendMore
			// The heading is prepended only when at least one setting line was added; otherwise
			// the text view is set to an empty string.
			if (text.length() > 0) {
				text.insert(0, getString(R.string.more_parameters) + "\n");
			}//if text
			tv.setText(text);
		}//if config
	}//onCreate
	
	/**
	 * Hides the output group, its label and the breaks checkbox together, because breaks are only
	 * meaningful for box-style output.
	 */
	private void disableOutputSelection(RadioGroup group) {
		group.setVisibility(View.GONE);
		findViewById(R.id.tv_output).setVisibility(View.GONE);
		useBreaks.setVisibility(View.GONE);
	}
	
	/**
	 * True when no output other than the single box is available: no monochrome feature and the
	 * orgon, fullscreen and grid buttons all disabled.
	 */
	private boolean onlyHasSingleBox() {//standard case
		return !Features.hasMonochromeSending() && !rbOrgon.isEnabled() && !rbFull.isEnabled() && !rbGrid.isEnabled();
	}
	
	/**
	 * Compares the database id of the first result with one fixed id; an empty result array never
	 * forces music.
	 */
	private boolean forceMusicOutput() {
		return results.length > 0 && results[0].getDbID() == 78986;//result that is always played as music
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Const.backToSelection is a static flag; when this screen is shown again with it set, it
		// closes at once.
		if (Const.backToSelection) {
			finish();
		}
	}//onResume
	
	@Override
	public void onBackPressed() {
		// When results are not shown and the send explanation is skipped, back sets the static
		// flag before finishing, so the return continues past screens that check it the way
		// onResume here does.
		if (Features.showTestResults(this) || !Config.skipSendExplanation) {
			super.onBackPressed();
		} else {
			Const.backToSelection = true;
			finish();
		}
	}//onBackPressed - called when backbutton of Android devices is pressed

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;//back button
			case R.id.btn_airplane_expl:
			case R.id.btn_repetition_expl:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Both "?" buttons share one dialog builder and differ only in the message.
				if (R.id.btn_repetition_expl == view.getId()) {
					builder.setMessage(R.string.repetition_expl);
				} else {
					builder.setMessage(R.string.airplane_expl);
				}//ifelse
				builder.setNeutralButton(R.string.OK, null).create().show();
				break;//buttons with "?"
			default:
				// Every send except a music test needs a connection and a non-empty session id;
				// otherwise a toast is shown and nothing else happens.
				if (getTestType() != TestType.MUSIC && !NetworkUtility.isOnline(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
					return;
				}
				if (getTestType() != TestType.MUSIC && DataSingleton.get().SID.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Berechtigung zum Einblenden über anderen Apps anfragen
				showPermissionWindows();

				// The pressed button is recorded after showPermissionWindows. The overlay
				// permission screen does not stop the send, so the flow continues in the same
				// click.
				pressedButton = (Button) view;
				
				// A forced-music result starts NetworkUtility task 23 with the item id of the
				// first result; the answer comes back in onFinishedRequest, which starts playback.
				if (forceMusicOutput()) {
					new NetworkUtility((byte) 23)
						.setDialog(PopupController.getProgressDialog(this))
						.execute("" + results[0].getItemID());
				}//if music result
				else if (getTestType() == TestType.MUSIC) {
					FlowController.launchPlayback(getIntent().getExtras(), getDuration(), airplane.isEnabled() && airplane.isChecked(), this);
				} else {
					RadioGroup radios = (RadioGroup) findViewById(R.id.rg_size);
					
					// A visible output group with nothing checked blocks the send; a hidden group
					// falls back to BOX in doInBackground.
					if (radios.getVisibility() == View.VISIBLE && radios.getCheckedRadioButtonId() == -1) {
						Toast.makeText(getApplicationContext(), R.string.error_no_size_selected, Toast.LENGTH_SHORT).show();
					} else {
						if (rbRepeat.isChecked()) {
							if (et_start.getText().toString().isEmpty()) {
								Toast.makeText(getApplicationContext(), R.string.no_start_date, Toast.LENGTH_LONG).show();
								return;
							} else {
								//ask for ignoring battery optimizations - listen to pressedButton value to send after battery screen finished
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									// openBatteryScreenIfRequired returning true ends this click,
									// so the user has to press a send button again once the
									// battery screen is done.
									try {
										if (FlowController.openBatteryScreenIfRequired(this)) {
											return;
										}
									} catch (ActivityNotFoundException e) {
										DebugUtility.logException(e);
									}
								}
							}
						} else {
							/* check that the send ends before the night schedule starts */
							Time now = new Time();
							// The result is used as minutes until the night schedule, and 24 hours
							// are added when its start time has already passed today. For example,
							// with a 22:00 start at 21:30 it is 30, and a 30-minute send is
							// rejected because 30 <= 31.
							int minutesLeft = Config.startNight.compareTo(now);
							if (now.isAfter(Config.startNight)) {
								minutesLeft += 24 * 60;
							}
							if (minutesLeft <= getDuration() + 1) {
								Toast.makeText(this, R.string.schedule_interference, Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						// Transfer to calibrate fullscreen if needed and not already done
						if (radios.getCheckedRadioButtonId() == R.id.rb_fullscreen && !isCalibrated()) {
							FlowController.startCalibration(this);
							return;
						}
						
						// The list index decides the flow: 0 goes straight to the permission
						// check, 1 with quick send or 2 with batch send first shows the
						// send-or-save dialog, and any other combination also goes straight to the
						// permission check.
						byte listIndex = getIntent().getByteExtra("index", (byte) 0);
						if (!confirmedSend && listIndex != 0) {
							boolean isQuick;
							if (Features.hasQuickSend() && listIndex == 1) {
								isQuick = true;
							} else if (Features.hasBatchSend() && listIndex == 2) {
								isQuick = false;
							} else {
								FlowController.checkSendPermission(results, rbMono.isChecked(), this);
								return;
							}
							
							//Dialog to ask the user send or save
							DialogInterface.OnClickListener popupListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The negative button means send: it marks the send as
									// confirmed and replays onClick with the same view, so every
									// check runs again but the dialog is skipped.
									if (which == AlertDialog.BUTTON_NEGATIVE) {
										confirmedSend = true;
										SendConfigActivity.this.onClick(view);
										return;
									} else {
										//save list
										float duration = getDuration();
										// The saved config stores the duration in seconds, so 30
										// minutes becomes 1800, with mode MONO or BOX depending on
										// the mono button.
										SendConfig conf;
										if (rbMono.isChecked()) {
											conf = new SendConfig((int) (duration * 60), (byte) -1, (byte) 1, false, SendMode.MONO, 0);
										} else {
											conf = new SendConfig((int) (duration * 60), (byte) -1, (byte) 1, false, SendMode.BOX, 0);
										}//if rb
										try {
											// The activity only finishes if the list metadata was
											// written; on an IOException it stays open and shows a
											// toast.
											IO_Util.updateCheckListMeta(DataSingleton.get().currentUser.getID(), listIndex, getApplicationContext(), 0, conf);
											finish();
										} catch (IOException e) {
											e.printStackTrace();
											DebugUtility.logException(e);
											Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
										}//catch
									}//if which
								}//onClick - ask user send or save list
							};
							String sendText = getString(R.string.send);
							AlertDialog.Builder sendOrSaveBuilder = new AlertDialog.Builder(this);
							// The save text is upper-cased for the current locale, and the message
							// names either immediate sending or the batch list depending on
							// isQuick.
							sendOrSaveBuilder
								.setPositiveButton(getString(R.string.save).toUpperCase(Locale.getDefault()), popupListener)
								.setNegativeButton(sendText.substring(0, sendText.length() - 2), popupListener)
								.setMessage(getString(R.string.sendOrSave, (isQuick ? getString(R.string.send_immediately) : getString(R.string.batch_send_list)).toUpperCase(Locale.getDefault())))
							.show();
						}//if ! isQuickSend
						else {
							FlowController.checkSendPermission(results, rbMono.isChecked(), this);
						}
					}//if check selected size
				}
				break;//send buttons
		}
	}//onClick
	
	/**
	 * Checks if the used resolution for full screen was calibrated for this device correctly
	 * @return true if calibration version exists and matches for this resolution and device
	 */
	private boolean isCalibrated() {
		// Calibration is valid only when the stored calibration has this device id and the same
		// pixel count as the allowed fullscreen area.
		Point size = DataUtility.getScreenSize(this);
		String deviceID =  DataUtility.getDeviceID(this);		
		SendOptions options = DataUtility.getSendOptions(size.x, size.y);
		// Both checks throw IllegalStateException, so callers must only ask once fullscreen is
		// known to be allowed for this resolution.
		if (options == null) {
			//No options for this screen resolution - please check code
			throw new IllegalStateException("Can't check calibration, when there are no options for " + size.x + "x" + size.y);
		}//if options
		if (!options.isFullscreenAllowed()) {
			//Screen resolution not suited for fullscreen - please check code
			throw new IllegalStateException("Can't check calibration, when full screen is not allowed for " + size.x + "x" + size.y);
		}//if options.isFullScreenAllowed()
		// The pixel count is fullscreen width times height; for example, 1080 by 1920 gives
		// 2073600, which must equal the calibrated value.
		int pixels = options.fullscreenWidth * options.fullscreenHeight;
		//Now check if there is a calibratoin file and it matches the device and screen pixels
		return (Config.calibration != null && Config.calibration.getDeviceID().compareTo(deviceID) == 0
			&& Config.calibration.getPixels() == pixels);
	}
	
	/**
	 * Show the required Android 10 permission screen
	 * - Permission Draw over other apps
	 * @return true has been started one of the permission screen
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean showPermissionWindows() {
		boolean hasStartedOne = false;

		// Permission Draw over other apps
		if (rbRepeat.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
			// Requested only for repetition on Android Q or later without overlay permission; a
			// failure to open the settings screen is logged and still counts as started.
			Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			try {
				startActivity(permissionIntent);
			} catch (RuntimeException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			hasStartedOne = true;
		}
		
		return hasStartedOne;
	}//showPermissionWindows

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// Tasks 23 and 17 both return a Bundle that starts playback, using airplane mode only if
		// its checkbox is enabled and checked; a failed or null result does nothing.
		if (task == 23 || task == 17) {
			if (success != null && success) {
				FlowController.launchPlayback((Bundle)resultData, getDuration(), airplane.isEnabled() && airplane.isChecked(), this);
			}
		} else if (success == null) {
			//do nothing - error is already handled
		} else if (success) {
			// A true result starts a background task that builds the job and starts the send;
			// false opens the denied-permission page, and null has already been handled elsewhere.
			new AsyncTask<Void, Void, Boolean>() {
				private ProgressDialog dialog = PopupController.getProgressDialog(SendConfigActivity.this, R.string.please_wait);
				@Override
				protected void onPreExecute() {
					dialog.show();
				};//onPreExecute
				@Override
				protected Boolean doInBackground(Void... params) {
					// An orgon test always uses orgon output, even when the orgon radio button is
					// not the checked one.
					boolean useOrgon = getTestType() == TestType.ORGON;
					SendMode mode = SendMode.BOX;
					RadioGroup radios = (RadioGroup) findViewById(R.id.rg_size);
					// A hidden group keeps the BOX default; otherwise the checked button is mapped
					// to a SendMode.
					if (radios.getVisibility() == View.VISIBLE) {
						switch (radios.getCheckedRadioButtonId()) {
							case R.id.rb_single: //no change needed, default: BOX
								break;
							case R.id.rb_fullscreen:
								mode = SendMode.FULL;
								break;
							case R.id.rb_grid:
								mode = SendMode.GRID;
								break;
							case R.id.rb_orgon:
								useOrgon = true;
								mode = SendMode.ORGON;
								break;
							case R.id.rb_mono:
								mode = SendMode.MONO;
								break;
						}//switch
					}//if visible
					
					// The duration is in minutes until it is multiplied by 60 for the immediate
					// send below.
					float duration = getDuration();
					RepetitionJob job = null;
					SendData data = (SendData) resultData;
					if (rbRepeat.isChecked()) {
						Date start;
						Date today;
						try {
							start = dateFormat.parse(et_start.getText().toString());
							today = dateFormat.parse(dateFormat.format(new Date()));
						} catch (ParseException e1) {
							e1.printStackTrace();
							runOnUiThread(new AsyncToast(getApplicationContext(), R.string.no_start_date));
							DebugUtility.logException(e1);
							return false;
						}
						// A start date in the past is rejected, and so is today once today's night
						// schedule start is over. For example, with a 22:00 start, choosing today
						// at 22:15 fails.
						if (start.getTime() < today.getTime()
								|| (start.getTime() == today.getTime()   //today but afternoon
										&& today.getTime() + Config.startNight.getHour() * 3600L * 1000 + Config.startNight.getMinute() * 60000 < new Date().getTime())) {
							runOnUiThread(new AsyncToast(getApplicationContext(), R.string.illegal_start_date));
							return false;
						} else { 
							// Unparsable or out-of-range numbers leave 0, which then fails one of
							// the range checks below.
							byte repeat = 0;
							byte length = 0;
							try {
								repeat = Byte.parseByte(et_repeat.getText().toString());
								length = Byte.parseByte(et_repeatFor.getText().toString());
							} catch (NumberFormatException e) {
								//ignore
							}
							// Both values are converted to milliseconds, with spinner position 0
							// meaning days and 1 meaning weeks. For example, every 1 week for 3
							// weeks gives 7 and 21 days.
							long repeat_every = 24 * 60 * 60 * 1000L * repeat
									* (selectRepeat.getSelectedItemPosition() == 0 ? 1 : 7);
							long repeat_for = 24 * 60 * 60 * 1000L * length
									* (selectRepeatFor.getSelectedItemPosition() == 0 ? 1 : 7);
							// Both limits are 28 days, and the interval may not exceed the total
							// span. For example, every 2 days for 5 weeks fails because 35 days is
							// more than 28.
							if (repeat_every > 24 * 60 * 60 * 28L * 1000 || repeat_for > 24 * 60 * 60 * 28L * 1000) {
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.too_long_repetition));
								return false;
							} else if (repeat_every > repeat_for) {
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.illegal_repetition));
								return false;
							}
							// Only the total span is turned back into days, because RepetitionJob
							// takes it as a byte day count while the interval stays in
							// milliseconds; the 28-day limit keeps that count well within byte
							// range.
							repeat_for /= 24*60*60*1000L;
							if (repeat_every <= 0 || repeat_for <= 0) {
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.too_short_repetition));
								return false;
							}
							// The job gets the colors from the permission answer and a copy of the
							// results together with the chosen mode.
							job = new RepetitionJob(start.getTime(), duration,
									repeat_every, (byte)repeat_for,
									data.sendColors, data.preColors, data.postColors, Arrays.copyOf(results, results.length), mode);
						}//if start.getTime
					}//if rbRepeat
					else if (Features.logUnscheduledJobs()) {//log the single send as one-time job
						// Without repetition a one-time job is created only when unscheduled jobs
						// are logged.
						job = RepetitionJob.getNewOneTimeJob(duration, data.sendColors, data.preColors, data.postColors, Arrays.copyOf(results, results.length), mode);
					}//if logUnscheduledJobs
					
					if (job != null) {
						try {
							Calendar cal = null;
							try {
								// addJob returns null when the job was stored and a Calendar when
								// the job list is full.
								cal = IO_Util.addJob(job, DataSingleton.get().currentUser.getID(), SendConfigActivity.this);
							} catch (IOException e) {
								e.printStackTrace();
								DebugUtility.logException(e);
								if (rbRepeat.isChecked()) {
									runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_while_saving));
									return false;
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
								DebugUtility.logException(e);
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_while_saving));
								return false;
							}//catch
							// A non-null Calendar from addJob means the job list is full; the
							// returned date is shown and the send stops. An IOException stops a
							// repetition; for a one-time job it is only logged and the send goes
							// on.
							if (cal != null) {
								String text = getString(R.string.jobs_full) + " (" + IO_Util.formatDate(getApplicationContext(), cal.getTime(), TimeZone.getDefault().getID()) + ")" ;
								runOnUiThread(new AsyncToast(getApplicationContext(), text));
								return false;
							}
							// A stored repetition returns true, which makes onPostExecute show the
							// success dialog; nothing is sent now.
							if (rbRepeat.isChecked()) {
								return true;
							}//if job rep
						} catch (JSONException e) {
							runOnUiThread(new AsyncToast(getApplicationContext(), R.string.damaged_jobs));
							DebugUtility.logException(e);
							return false;
						}
					}//if job != null
					// An immediate send returns null, so onPostExecute only closes the progress
					// dialog.
					if (!rbRepeat.isChecked()) {					
						duration *= 60;
	
						if (useOrgon) {
							// Orgon output needs a wired headset. If one is present, task 17 is
							// started on the UI thread with the send data, and its answer reaches
							// onFinishedRequest, which starts playback.
							if (SendConfigActivity.this.prepareAudioManager(R.string.please_connect_orgon_device)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() { // the dialog needs the UI thread's Looper
										ProgressDialog dialog = PopupController.getProgressDialog(SendConfigActivity.this, getString(R.string.downloading_wave));
										new NetworkUtility((byte)17).setDialog(dialog).setInputData(data).execute();
									}
								});
							} 
						}//if useOrgon
						else {
							if (useBreaks.isChecked()) {
								// Interruptions are looked up by the duration in seconds, the same
								// unit used by toggleBreakCB.
								data.interrupt = DataSingleton.get().getInterruptionByDuration((int)duration);
							}//if interruption
							FlowController
									.startHarmonization((int) duration, data, mode, pressedButton.getId(), airplane.isChecked(), SendConfigActivity.this);
						}//ifelse useOrgon
					}
					return null;
				}//doInBackground

				@Override
				protected void onPostExecute(Boolean result) {
					this.dialog.dismiss();
					// The success dialog's OK button is handled by this activity's
					// onClick(DialogInterface, int), which finishes it.
					if (result != null && result) {
						//Only Repetition is left
						AlertDialog.Builder dialog = new AlertDialog.Builder(SendConfigActivity.this);
						dialog
							.setMessage(R.string.users_success)
							.setNeutralButton(R.string.OK, SendConfigActivity.this)
						.show();
					}
				}//onPostExecute
			}.execute();
			//end on Success
		}
		else {
			// The task id and the send data are passed on so the denied-permission page can be
			// loaded for them.
			WebViewActivity.loadURLforDeniedPermission(this, task, (SendData) resultData);
		}
	}//onFinishRequest

	private boolean prepareAudioManager(int toastID) {
		// set volume and stop stream if not through headset
		boolean isPrepared = false;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The music stream is always set to maximum volume, even when the headset check then
		// fails.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		// Without a wired headset a toast is posted through runOnUiThread, because this runs on
		// the background thread, and false is returned; with one, Bluetooth SCO and the
		// speakerphone are switched off.
		if (!am.isWiredHeadsetOn()) {
			runOnUiThread(new AsyncToast(getApplicationContext(), toastID));
		} else {
			am.setBluetoothScoOn(false);
			am.setSpeakerphoneOn(false);
			isPrepared = true;
		}//ifelse
		return isPrepared;
	}//prepareAudioManager
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 9 with RESULT_CHECK_PERM_AGAIN repeats the permission check with the
		// current mono choice.
		if (requestCode == 9 && resultCode == WebViewActivity.RESULT_CHECK_PERM_AGAIN) {
			FlowController.checkSendPermission(results, rbMono.isChecked(), this);
		}
	}//onActivityResult

	public float getDuration() {
		// Reads the duration in minutes from Const.durations at the spinner position, which
		// matches the index used when the labels were added.
		byte index = (byte) durationSpinner.getSelectedItemPosition();
		float duration = Const.durations[index];
		DebugUtility.log("Dauer: " + duration);
		return duration;//in minutes
	}//getDuration

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Registered on the output group only; a mode change can disable repetition or breaks, so
		// both are re-evaluated and the repetition panel follows rbRepeat.
		toggleRepeatCB();
		toggleBreakCB();
        findViewById(R.id.ll_repetition).setVisibility(rbRepeat.isChecked() ? View.VISIBLE : View.GONE);
    }//onCheckedChanged - for the output size group

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Registered on the breaks checkbox, the airplane checkbox and the repeat radio button;
		// any other id only logs an error.
		switch (buttonView.getId()) {
		case R.id.cb_useInterruption:
				toggleRepeatCB();
				toggleSoundRBs();
				break;
			case R.id.cb_airplane_mode:
				if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IO_Util.isMobileDataEnabled(this)) {
					Toast.makeText(this, R.string.warning_mobile_data, Toast.LENGTH_LONG).show();
				}//if show warning
				break;
			case R.id.rb_repeat:
				// Unchecking repeat without "now" being checked selects "now" so that one timing
				// option always stays selected.
				if (!isChecked && !rbNow.isChecked()) {
					rbNow.setChecked(true);
				}
				// Enable/Disable other elements as this mode doesn't need them
				findViewById(R.id.btn_sendNowObject).setEnabled(!isChecked);
				// A repetition runs later, so sending to an object, airplane mode, mono output and
				// the output group are switched off while it is chosen.
				findViewById(R.id.cb_airplane_mode).setEnabled(!isChecked);
				findViewById(R.id.ll_repetition).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				findViewById(R.id.rg_size).setEnabled(!isChecked);
				// Choosing repetition also unchecks airplane mode and warns when the sendMore
				// module is about to run out.
				if (isChecked) {
					airplane.setChecked(false);
					if (Modules.sendMore.runsOutSoon()) {
						new ModuleAlert(this, getString(R.string.mod_send_more),
								8, ModuleAlert.Bookable.MODULE, null).show();
					}
				}
				toggleBreakCB();
				toggleSoundRBs();				
				rbMono.setEnabled(!isChecked);
				break;
			default: DebugUtility.logError("CB not implemented!");
		}//switch
	}//onCheckedChanged - for CheckBoxes

	private void toggleRepeatCB() {
		// Repetition is disabled and "now" is forced when breaks are on, orgon or mono output is
		// chosen, or showUseRep is false.
		boolean wrongOutput = rbOrgon.isChecked() || rbMono.isChecked();
		if (useBreaks.isChecked() || wrongOutput || !showUseRep) { //disable when (music test) or forceOutput
			rbNow.setChecked(true);
			rbRepeat.setEnabled(false);
		} else {
			rbRepeat.setEnabled(true);
		}
	}//toggleRepeatCB

	private void toggleBreakCB() {
		// Converts the minutes to seconds before asking for interruption times; with no times for
		// that duration, a checked breaks box is unchecked first.
		int duration = (int) (getDuration() * 60);
		int[] times = DataSingleton.get().getInterruptionByDuration(duration);
		if (times == null && useBreaks.isChecked()) {
			useBreaks.setChecked(false);
		}
		// Breaks are also disabled for repetition, orgon output, special tests, music tests and
		// forced music output.
		if (times == null || rbRepeat.isChecked() || rbOrgon.isChecked() || isSpecialTest() || getTestType() == TestType.MUSIC || forceMusicOutput()) {
			useBreaks.setEnabled(false);
		} else {
			useBreaks.setEnabled(true);
		}
	}//toggleBreakCB

	private void toggleSoundRBs() {
		// Orgon output is off while breaks or repetition are chosen; otherwise it depends on the
		// orgon module being active or paid by credits.
		if (useBreaks.isChecked() || rbRepeat.isChecked()) {
			rbOrgon.setEnabled(false);
		} else {
			rbOrgon.setEnabled(Modules.orgon.isActivated() || Modules.orgon.useCredits());
		}
	}//toggleSoundRBs

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A new duration can change whether interruption times exist, so the breaks checkbox is
		// re-evaluated.
		toggleBreakCB();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no duration selected there are no interruption times to use.
		useBreaks.setEnabled(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Used only by the success dialog after a stored repetition and closes this screen.
		finish();
	}
}//SendConfigActivity
