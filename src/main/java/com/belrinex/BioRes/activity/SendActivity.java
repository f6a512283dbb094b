/*
 * Runs a timed colour-sequence display with a countdown clock, for a single run, a re-send of a
 * stored job, or a scheduled pass over every user's job file. onCreate reads the intent extras and
 * loads users and job files. loadData then picks the job off the UI thread, fills data's colour
 * arrays through loadJob, and flattens them into the colors array in preRenderColors. When it
 * succeeds it starts either the DrawBoxView grid or the full-window Interrupter, plus a Counter.
 * When the Counter ends it sets isTimeUp, so the renderers play the post colours and then reach
 * onDone, or onBoxDone and the next job. jobs, jobIndex, currentRepIndex, duration, lastStart and
 * isTimeUp are shared between the UI thread and these background threads.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.JobListAdapter;
import com.belrinex.BioRes.interfaces.UnstableActivity;
import com.belrinex.BioRes.model.CalibrationData;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ReSendSpecs;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.SendMonoData;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.Receiver;
import com.belrinex.BioRes.utils.WakeLocker;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Serves as its own click listener for the done, info and background views, and for the cancel
 * dialogs built in onBackPressed.
 */
public class SendActivity extends AbstractActivity implements View.OnClickListener,
															  DialogInterface.OnClickListener,
															  UnstableActivity {
	
	/**
	 * These are the intent extra keys read in onCreate. EXTRA_DURATION is also the bundle key for
	 * the remaining seconds stored in onSaveInstanceState.
	 */
	public static final String EXTRA_SEND_DATA   = "send_data";
	public static final String EXTRA_DURATION    = "duration";
	public static final String EXTRA_DISABLE_RAYS= "disableRays";
	public static final String EXTRA_RESEND_SPECS= "reSendSpecs";
	public static final String EXTRA_SCHEDULED   = "scheduled";
	public static final String EXTRA_SEND_MODE   = "sendMode";
	public static final String EXTRA_TARGET      = "target";
	
	/**
	 * Holds pre, send and post colours in that order. pre_send_offset is the index of the first
	 * send colour and maxColorIndex the index of the last one, so send colours loop between them.
	 */
	Paint[] colors;
	int pre_send_offset, maxColorIndex;

	ProgressDialog dialog;
	Counter counter = null;
	Interrupter interrupter = null;

	SendOptions options = null;

	/**
	 * boxCount is the number of DrawBoxViews. Each box owns one bit; onBoxDone ORs the bit into
	 * finishedBoxPattern and compares it with fullBoxPattern.
	 */
	byte boxCount = 0;
	private int fullBoxPattern = 0;
	private int finishedBoxPattern = 0;

	/**
	 * This is the pause in milliseconds between frames, set by buildDrawBoxes or, in MONO, from
	 * SendMonoData.delay. A value of 0 skips the sleep entirely.
	 */
	short sleepTime = 0;

	private TextView tvSendHead, tvUserData;

	/**
	 * Set by Counter.onPostExecute. It switches the renderers from looping the send colours to
	 * running once through the post colours.
	 */
	boolean isTimeUp = false;
	SendData data = null;
	int duration;

	/**
	 * All DrawBoxView invalidators run here one after another, so their sleeps add up per frame.
	 * It is shut down in onDestroy.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean scheduled = false;
	private SendMode mode;
	private GridLayout grid;

	/**
	 * Epoch milliseconds of the countdown start or of the end of the last interrupt pause. It is
	 * compared with data.interrupt[1] to decide when the next pause is due.
	 */
	long lastStart = 0;

	/**
	 * Counts onDraw calls while benchmarkActive is true during the 5-second CALIBRATE window.
	 */
	private short benchmarkCycles = 0;
	private boolean benchmarkActive = false;
	
	/**
	 * jobFileIndex starts at -1 and is raised to 0 in onCreate for scheduled and re-send runs.
	 * jobIndex indexes jobs, which holds the jobs of the file currently loaded.
	 */
	File[] jobFiles = new File[0];
	short jobFileIndex = -1;
	int jobIndex = 0;
	RepetitionJob[] jobs = null;
	ReSendSpecs specs;
	/**
	 * Counts job files that could not be read. onDone shows an error dialog when it is non-zero.
	 */
	short failCount = 0;

	/**
	 * users is kept only for scheduled runs without specs, so each job's user name can be shown.
	 * currentUserID comes from the job file name, and currentRepIndex is the repetition slot being
	 * sent.
	 */
	private User[] users = null;
	private int currentUserID = -1;
	short currentRepIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The instanceof check installs the DebugUtility wrapper only once, so recreating the
		// activity does not wrap the handler again.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if(!(handler instanceof DebugUtility))
			Thread.setDefaultUncaughtExceptionHandler(new DebugUtility(handler));
		super.onCreate(savedInstanceState);
		dialog = PopupController.getProgressDialog(this, R.string.loading);
		scheduled = getIntent().getBooleanExtra(EXTRA_SCHEDULED, false);
		// A non-null specs marks a re-send of an existing job; it is then expanded in
		// prepareReSend.
		specs = (ReSendSpecs) getIntent().getExtras().get(EXTRA_RESEND_SPECS);
		Handler delayHandler = new Handler();
		// On Android Q and later, a scheduled start removes the schedule notification after 2
		// seconds.
		if(scheduled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(Receiver.NOTE_ID_SCHEDULE);
				}
			}, 2000);
		}
		data = (SendData) getIntent().getExtras().get(EXTRA_SEND_DATA);
		// Without a EXTRA_SEND_DATA extra an empty SendData is used. Scheduled runs and re-sends
		// fill its colour arrays from the job in loadJob.
		if(data == null) data = new SendData();
		setContentView(R.layout.activity_send);
		mode = (SendMode) getIntent().getExtras().get(EXTRA_SEND_MODE);
		tvSendHead =(TextView) findViewById(R.id.tv_sendHead);
		tvUserData =(TextView) findViewById(R.id.tv_sendUserData);
		DebugUtility.log("lifecycle", "layout inflated");
		// Users are read for scheduled runs, or for a re-send that targets someone other than the
		// current user. For a re-send, the matching user becomes current and the array is dropped.
		// A read failure shows a toast and ends the activity.
		if(scheduled ||
		   (specs != null && DataSingleton.get().currentUser != null && specs.userID != DataSingleton.get().currentUser.getID())) try {
			users = IO_Util.readUsers(SendActivity.this);
			if(specs != null) {
				short index = IO_Util.getUserIndexByID(specs.userID, users);
				DataSingleton.get().currentUser = users[index];
				users = null;
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
			finish();
			return;
		}
		if(scheduled) {
			// A scheduled run needs both send modules active. Otherwise the only effect is an
			// error dialog whose OK button finishes the activity.
			if(!Modules.send.isActivated() || !Modules.sendMore.isActivated()) {
				Receiver.activateSchedule(this);
				new AlertDialog.Builder(this)
				               .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
				               })
				               .setTitle(R.string.error)
				               .setCancelable(false)
				               .setMessage(R.string.mods_expired)
				               .show();
				return; // nothing is sent; the next night is armed as usual
			}
			// The wake lock and show-when-locked let a scheduled run appear over the lock screen.
			// onStart releases the wake lock again.
			WakeLocker.acquire(SendActivity.this);
			makeVisible();
		}
		if(scheduled || specs != null) {
			jobFiles = IO_Util.getJobFiles(SendActivity.this);
			// Moves jobFileIndex from -1 to 0, so the first loadData pass reads the first file.
			jobFileIndex ++;
			Button info = (Button) findViewById(R.id.btn_info);
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(this);
		}
		if(scheduled) {
			// The progress bar counts job files; loadData advances it as each file is used up.
			dialog.setMax(jobFiles.length);
			dialog.setProgress(0);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgressNumberFormat("%1d / %2d");
			// Arms the schedule again 3 seconds after start.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Receiver.activateSchedule(SendActivity.this);
				}
			}, 3000);
		} else {
			// After recreation the countdown resumes with the remaining seconds, which Counter
			// writes into duration on every tick.
			if(savedInstanceState != null)
				duration = savedInstanceState.getInt(EXTRA_DURATION);
			else
				duration = getIntent().getExtras().getInt(EXTRA_DURATION);
			// Runs disableEverything only on the first creation, not after a configuration change.
			if(getIntent().getBooleanExtra(EXTRA_DISABLE_RAYS, false) && savedInstanceState == null) IO_Util.disableEverything(this);
			// For logged plain runs (except calibration) and for re-sends, the user's jobs are
			// read. A plain run takes the last job as its own. If reading fails, jobs stays null
			// and nothing is logged.
			if((Features.logUnscheduledJobs() && mode != SendMode.CALIBRATE) || specs != null) {
				try {
					jobs = IO_Util.getJobs(SendActivity.this, DataSingleton.get().currentUser.getID(), true);
					if(specs == null) jobIndex = jobs.length - 1;
				} catch (JSONException | IOException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
				}
			}
		}
		// A scheduled start with no job files ends immediately and releases the wake lock.
		if(jobFiles.length == 0 && scheduled) {
			finish();
			WakeLocker.release();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DebugUtility.log("lifecycle", "window flag set");
		// Without options, buildDrawBoxes uses a 1x1 grid and an 80 ms base sleep, and DrawBoxView
		// uses 34x34 cells.
		if(Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) {
			Point size = DataUtility.getScreenSize(SendActivity.this);
			options = DataUtility.getSendOptions(size.x, size.y);
		}
		
		if(mode == SendMode.CALIBRATE)
			tvSendHead.setText(R.string.calibration);
		else if(getIntent().getIntExtra(EXTRA_TARGET, 0) != R.id.btn_sendNowObject) {
			tvSendHead.setText(R.string.sendToPerson);
			if(!scheduled) {
				showUserName(DataSingleton.get().currentUser);
			}
		} else if(mode != SendMode.FULL) {
			tvSendHead.setText(R.string.sendToObject);
			tvUserData.setText(R.string.put_object_on_display);
		}
		// In MONO the whole window background flashes, so the labels and clock are hidden. Tapping
		// their parent shows them for 2.5 seconds through the default branch of onClick.
		if(mode == SendMode.MONO) {
			loadData(savedInstanceState != null);
			// Casting data to SendMonoData means MONO needs a SendMonoData extra. sleepTime is set
			// here, before the async load ends and the Interrupter starts.
			sleepTime = ((SendMonoData)data).delay;
			tvSendHead.setVisibility(View.GONE);
			tvUserData.setVisibility(View.GONE);
			findViewById(R.id.tv_clock).setVisibility(View.GONE);
			((View)tvUserData.getParent()).setOnClickListener(this);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().hide();
		} else {
			grid = (GridLayout) findViewById(R.id.gl_send);
			grid.setUseDefaultMargins(true);
			// load Data will call buildDrawBoxes afterwards
			loadData(savedInstanceState != null);
		}
		DebugUtility.log("lifecycle", "onCreate done");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { return false; }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_DURATION, duration);
	}

	@TargetApi(Build.VERSION_CODES.O_MR1)
	private void makeVisible() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			setShowWhenLocked(true);
		}
	}

	public boolean isScheduled() {
		return scheduled;
	}
	
	private void showUserName(User user) {
		// Builds "First Last" and appends ", " and the formatted birthday only when the birthday
		// is non-zero.
		String label = user.getFirstname() + " " + user.getLastname();
		if(user.getBirthday() != 0L)
			label += ", " + DataUtility.getFormattedBirthday(user, SendActivity.this);
		tvUserData.setText(label);
	}

	/**
	 * Synchronized because onDraw on the UI thread reads the flag while the benchmark thread
	 * writes it.
	 */
	synchronized boolean isBenchmarkActive() {
		return benchmarkActive;
	}
	
	synchronized void setBenchmarkActive(boolean benchmarkActive) {
		this.benchmarkActive = benchmarkActive;
	}

	/**
	 * Picks and prepares the next job on a background thread, and resolves true only when a send
	 * should start. For scheduled runs, loading a new job file schedules another loadData on the
	 * UI thread, so the passes walk jobFileIndex one file at a time.
	 */
	void loadData(boolean resumed) {
		(new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if(isScheduled() || specs != null) {
					DebugUtility.log("JobFileIndex: " + jobFileIndex);
					if(jobs != null) {
						// For a re-send, the job is taken at the adapter position specs.jobIndex,
						// not at the same array index.
						if(specs != null) {
							RepetitionJob job = new JobListAdapter(jobs).getItem(specs.jobIndex);
							prepareReSend(job);
							preRenderColors();
							return true;
						} else while(jobIndex < jobs.length) {
							DebugUtility.log("job: " + jobIndex);
							Date now = new Date();
							if(now.getTime() < jobs[jobIndex].getStartdate()) {
								jobIndex ++;
								continue;
							}
							// The start time is epoch milliseconds. For example, 7,200,000 passes
							// this check, while 7,200,001 leaves a remainder and is skipped.
							if(jobs[jobIndex].getStartdate() % 3600000 > 0) {
								jobIndex ++;
								continue;
							}
							if(jobs[jobIndex].isCancelled()) {
								jobIndex ++;
								continue;
							}
							boolean found = false;
							// Only pending slots count. A slot's window runs from times[rep]
							// seconds plus the startNight time to times[rep] plus the endNight
							// time. If the night crosses midnight, 24 hours are added to the end.
							// For example, with 22:00 to 06:00 the window is times+22h to
							// times+30h.
							for(short repIndex = 0; repIndex < jobs[jobIndex].getTimes().length; repIndex ++) {
								if(jobs[jobIndex].getJobs()[repIndex] != RepetitionJob.JOB_PENDING)
									continue;
								byte overNightAddition = 0;
								if(Config.startNight.isAfter(Config.endNight))
									overNightAddition = 24;
								long start = jobs[jobIndex].getTimes()[repIndex] * 1000L;
								start += (Config.startNight.getHour() * 3600L * 1000L);
								start += (Config.startNight.getMinute() * 60 * 1000L);
								long end = jobs[jobIndex].getTimes()[repIndex] * 1000L;
								end += ((Config.endNight.getHour() + overNightAddition) * 3600L * 1000L);
								end += (Config.endNight.getMinute() * 60 * 1000L);
								if(start < now.getTime() && end > now.getTime()) {
									found = true;
									currentRepIndex = repIndex;
									// The slot is marked started and saved before sending, so an
									// interrupted run leaves it as started in the file.
									jobs[jobIndex].getJobs()[currentRepIndex] = RepetitionJob.JOB_STARTED;
									jobs[jobIndex].getStartTimes()[currentRepIndex] = now.getTime() / 1000;
									saveState(currentUserID);
									if(users != null)
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												short index = IO_Util.getUserIndexByID(currentUserID, users);
												showUserName(users[index]);
											}
										});
									break;
								}
							}
							// loadJob copies the job's colours, duration and mode. The break
							// leaves jobIndex on this job, which Counter.onPostExecute and onDone
							// then use.
							if(found) {
								loadJob(jobs[jobIndex]);
								break;
							} else jobIndex ++;
						}
						// Once this file's jobs are used up, the pass moves on to the next file
						// and advances the progress bar.
						if(jobIndex == jobs.length) {
							jobFileIndex ++;
							dialog.incrementProgressBy(1);
						}
					}
					// After the last file, finish is called when no job was rendered in this
					// activity (colors is still null). Otherwise onDone shows the done screen.
					if(jobFileIndex == jobFiles.length) {
						if(colors == null)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						else runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onDone();
								}
							});
						return false;
					} else if(jobs == null || jobIndex == jobs.length) {
						// The user ID is the part of the file name before the first underscore. A
						// read failure counts in failCount and skips the file. The follow-up
						// loadData handles either case.
						currentUserID = Integer.parseInt(jobFiles[jobFileIndex].getName().split("_")[0]);
						dialog.setProgress(jobFileIndex);
						try {
							jobs = IO_Util.getJobs(SendActivity.this, currentUserID, true);
							jobIndex = 0;
						} catch (JSONException | IOException e) {
							failCount ++;
							jobFileIndex ++;
							jobs = null;
							e.printStackTrace();
							DebugUtility.logException(e);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadData(resumed);
							}
						});
						return false;
					}
				} else if(Features.logUnscheduledJobs() && jobs != null && !resumed) {
					jobs[jobIndex].getJobs()[0] = RepetitionJob.JOB_STARTED;
					jobs[jobIndex].getStartTimes()[0] = (new Date().getTime()) / 1000;
					saveState(DataSingleton.get().currentUser.getID());
				}
				// Reached by plain runs, and by scheduled or re-send passes that loaded a job.
				preRenderColors();
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					// A scheduled run only hides the dialog, because it is shown again for the
					// next job; other runs dismiss it.
					if(scheduled)
						dialog.hide();
					else dialog.dismiss();
					if(mode != SendMode.MONO)
						buildDrawBoxes();
					else {
						// The Interrupter runs on the thread pool, because Counter.execute uses
						// the serial executor; sharing it would block the countdown behind the
						// endless render loop.
						interrupter = new Interrupter();
						interrupter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					counter = new Counter();
					counter.execute(duration);
				}
			}
		}).execute();

	}
	
	private void prepareReSend(RepetitionJob job) {
		// Appends an ad-hoc repetition, whose slot is the last index. It is marked started and
		// saved under the current user before the job's colours are loaded.
		job.addRepetition(RepetitionJob.STAT_ADHOC);
		currentRepIndex = (short)(job.getJobs().length - 1);
		job.getJobs()[currentRepIndex] = RepetitionJob.JOB_STARTED;
		job.getStartTimes()[currentRepIndex] = (new Date().getTime()) / 1000;
		saveState(DataSingleton.get().currentUser.getID());
		loadJob(job);
	}
	
	private void loadJob(RepetitionJob job) {
		data.preColors = job.getPreColors();
		data.sendColors = job.getSendColors();
		data.postColors = job.getPostColors();
		// Job durations are in milliseconds, while Counter counts seconds.
		duration = (int)(job.getDuration()/1000);
		mode = job.getMode();
	}

	private void preRenderColors() {
		// An object target skips the first sendOffset send colours.
		short offset = 0;
		if(getIntent().getIntExtra(EXTRA_TARGET, 0) == R.id.btn_sendNowObject)
			offset = data.sendOffset;
		
		DebugUtility.log("post colors: " + data.postColors.length);
		// For example, with 2 pre, 5 send, offset 1 and 3 post colours: the length is 9,
		// pre_send_offset is 2 and maxColorIndex is 5. Indices 0–1 take pre[0..1], 2–5 take
		// send[1..4], and 6–8 take post[0..2].
		colors = new Paint[data.sendColors.length - offset + data.preColors.length + data.postColors.length];
		pre_send_offset = data.preColors.length;
		maxColorIndex = colors.length - 1 - data.postColors.length;
		DebugUtility.log("offset: " + offset);
		for(int i = 0; i < colors.length; i ++) {
			colors[i] = new Paint();
			colors[i].setAntiAlias(false);
			colors[i].setStyle(Paint.Style.FILL);
			if(i < pre_send_offset) {
				colors[i].setColor(data.preColors[i]);
			} else if(i > maxColorIndex) {
				colors[i].setColor(data.postColors[i - maxColorIndex - 1]);
			} else colors[i].setColor(data.sendColors[i + offset - pre_send_offset]);
		}
	}
	
	private void buildDrawBoxes() {
		// Only GRID mode with options uses several boxes; every other case draws a single box.
		if(options != null && mode == SendMode.GRID) {
			grid.setColumnCount(options.gridWidth);
			grid.setRowCount(options.gridHeight);
		} else {
			grid.setColumnCount(1);
			grid.setRowCount(1);
		}
		
		boxCount = (byte)(grid.getRowCount() * grid.getColumnCount());
		fullBoxPattern = 0;
		finishedBoxPattern = 0;

		// Each Bit represents a DrawBox
		// When every box is done, finishedBoxPattern covers fullBoxPattern (2^count - 1)
		for(byte i = 0; i < boxCount; i ++) {
			// For a 2x2 grid the bits are 1, 2, 4 and 8, and fullBoxPattern is 15.
			int bit = (int) Math.pow(2, i);
			grid.addView(new DrawBoxView(bit));
			fullBoxPattern |= bit;
		}
		
		if(mode == SendMode.FULL) {
			// FULL mode derives the frame pause from the calibrated cycle count. For example, 100
			// cycles gives 116 - 50 = 66 ms. CALIBRATE keeps 0, so frames run unthrottled while
			// they are counted.
			if(Config.calibration != null)
				sleepTime = (short)(116f - (5000f / Config.calibration.getCycles()));
			DebugUtility.log("sleep time", sleepTime + "");
		} else if(mode != SendMode.CALIBRATE) {
			// The base sleep is split across boxes because the single executor runs each box's
			// invalidator in turn. For example, 80 ms over 4 boxes gives 20 ms each.
			if(options != null)
				sleepTime = (short)(options.sleep / boxCount);
			else sleepTime = (short)(80 / boxCount);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Releases the wake lock on every start, including the one acquired for a scheduled run in
		// onCreate.
		WakeLocker.release();
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		// Invalidators stop posting frames while the counter is paused, so each box is repainted
		// here to restart its draw chain. In MONO boxCount is 0 and the loop does nothing.
		if(counter != null) {
			counter.setPaused(false);
			for(byte i = 0; i < boxCount; i ++) {
				grid.getChildAt(i).postInvalidate();
			}
		}
		if(interrupter != null)
			interrupter.setPaused(false);
	}

	@Override
	protected void onPause() {
		// Pausing freezes both the countdown and the MONO flashing while the activity is not in
		// front.
		if(counter != null)
			counter.setPaused(true);
		if(interrupter != null)
			interrupter.setPaused(true);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While a countdown runs, leaving needs confirmation. For scheduled runs, the positive
		// button stops everything and the neutral button ends only the current job.
		if(counter != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SendActivity.this);
			if(scheduled) {
				builder.setMessage(R.string.cancel_send)
				       .setPositiveButton(R.string.completely, SendActivity.this)
				       .setNegativeButton(R.string.cancel, null)
				       .setNeutralButton(R.string.person, SendActivity.this);
					
			} else {
				builder.setMessage(R.string.really_cancel)
	                   .setNegativeButton(getString(R.string.no).toUpperCase(Locale.getDefault()), null)
	                   .setPositiveButton(getString(R.string.yes).toUpperCase(Locale.getDefault()), this)
	                   .setCancelable(false);
			}
			builder.setTitle(R.string.confirmation)
				   .show();
		} else super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// After shutdown the executor accepts no more invalidators. counter is interrupted, while
		// the Interrupter only sees the cancel flag its loop checks.
		executor.shutdown();
		if(counter != null) {
			counter.cancel(true);
			counter = null;
		}
		if(interrupter != null) {
			interrupter.cancel(false);
			interrupter = null;
		}
		WakeLocker.release();
		super.onDestroy();
	}

	/**
	 * Can be reached more than once; for example, every box of an unscheduled run calls it once
	 * its post colours are done.
	 */
	void onDone() {
		DebugUtility.log("lifecycle", "onDone");
		if(grid != null) grid.setVisibility(View.GONE);
		dialog.dismiss();
		counter = null;
		if(mode == SendMode.CALIBRATE)
			finish();
		else {
			if(specs != null) setResult(RESULT_OK, getIntent());
			if(!scheduled && Features.logUnscheduledJobs() && jobs != null) {
				RepetitionJob job;
				if(specs == null) {
					// A plain run logs slot 0; a re-send keeps the last slot set in prepareReSend.
					job = jobs[jobIndex];
					currentRepIndex = 0;
				} else job = new JobListAdapter(jobs).getItem(specs.jobIndex);
				// The check keeps repeated onDone calls from saving the same state again.
				if(job.getJobs()[currentRepIndex] != RepetitionJob.JOB_DONE) {
					job.getJobs()[currentRepIndex] = RepetitionJob.JOB_DONE;
					saveState(DataSingleton.get().currentUser.getID());
				}
			}
			Button done = (Button)findViewById(R.id.btn_done);
			done.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_done).setVisibility(View.VISIBLE);
			done.setOnClickListener(this);
			findViewById(R.id.btn_info).setEnabled(false);
			// Clearing the flag lets the screen turn off once the done screen is shown.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(failCount > 0)
				new AlertDialog.Builder(SendActivity.this)
							   .setNeutralButton(R.string.OK, null)
							   .setMessage(R.string.error_send_log)
							   .show();
		}
	}
	
	/**
	 * Called from background threads as well as the UI thread, so failures are shown through
	 * runOnUiThread.
	 */
	void saveState(int userID) {
		try {
			if(!IO_Util.saveJobs(jobs, userID, SendActivity.this, false))
				runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_while_saving));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_while_saving));
			DebugUtility.logException(e);
		}
	} 

	/**
	 * Counts the duration down once per unpaused second and updates the clock. When it ends, it
	 * starts the post-colour phase.
	 */
	private class Counter extends AsyncTask<Integer, Void, Void> {
		
		/**
		 * Looked up when the Counter is constructed, which happens on the UI thread in loadData's
		 * onPostExecute.
		 */
		TextView clock = (TextView) SendActivity.this.findViewById(R.id.tv_clock);
		private boolean paused;
		
		@Override
		protected void onPreExecute() {
			lastStart = new Date().getTime();
		}
		@Override
		protected Void doInBackground(Integer... args) {
			// Calibration waits 1 second, counts frames for 5 seconds and stores the count with
			// the fullscreen cell count. FULL mode later turns that count into its frame pause.
			if(mode == SendMode.CALIBRATE) {
				// Attempt to benchmark
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							setBenchmarkActive(true);
							Thread.sleep(5000);
							setBenchmarkActive(false);
							DebugUtility.log("benchmark", benchmarkCycles + " cycles");
							Config.calibration = new CalibrationData(DataUtility.getDeviceID(SendActivity.this),
							                                         options.fullscreenWidth * options.fullscreenHeight,
							                                         benchmarkCycles);
							IO_Util.saveConfig(SendActivity.this);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (JSONException | IOException e) {
							e.printStackTrace();
							runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_saving_conf));
							DebugUtility.logException(e);
						}
					}
				}).start();
			}
			int currentTime = args[0];
			while((currentTime > 0) && !isCancelled()) {
				// Paused seconds still loop through the 1-second sleep, but do not count down.
				if(!isPaused()) {
					currentTime --;
					duration = currentTime;
					byte runtime_h = (byte) Math.floor(currentTime / 3600f);
					byte runtime_m = (byte) (Math.floor(currentTime / 60f) % 60);
					byte runtime_s = (byte) (currentTime % 60);
					// Builds h:mm:ss; for example, 3725 seconds gives 1:02:05.
					String text = runtime_h + (runtime_m > 9 ? ":" : ":0") + runtime_m + (runtime_s > 9 ? ":" : ":0") + runtime_s;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							clock.setText(text);
						}
					});
					DebugUtility.log("noch " + currentTime + " Sekunden");
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			DebugUtility.log("lifecycle", "onPostExec");
			// A scheduled run records the slot as aborted when the counter was cancelled, and as
			// done otherwise.
			if(scheduled) {
				if(isCancelled()) {
					jobs[jobIndex].getJobs()[currentRepIndex] = RepetitionJob.JOB_ABORTED;
				} else {
					jobs[jobIndex].getJobs()[currentRepIndex] = RepetitionJob.JOB_DONE;
				}
				saveState(currentUserID);
			}
				
			isTimeUp = true;
			// In MONO the flashing stops here, the background is reset to white, and the run ends
			// at once.
			if(interrupter != null) {
				interrupter.cancel(false);
				interrupter = null;
				tvSendHead.getRootView().setBackgroundColor(DataUtility.getColor(android.R.color.white, SendActivity.this));
				onDone();
			}
			if(scheduled) {
				Time now = new Time();
				// With endNight 06:00 and startNight 22:00, times from 06:00 to 21:59 count as
				// past the limit, and the run ends instead of going on to the next job.
				if(((now.getHour() == Config.endNight.getHour() && now.getMinute() >= Config.endNight.getMinute()) ||
								now.getHour() > Config.endNight.getHour()) && now.getHour() < Config.startNight.getHour()) {
					DebugUtility.log("Limit reached");
					onDone();
				}
			}
		}
		public synchronized boolean isPaused() {
			return paused;
		}
		public synchronized void setPaused(boolean paused) {
			this.paused = paused;
			// Appends " ||" to the clock while paused and strips it again on resume.
			if(paused) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						counter.clock.setText(counter.clock.getText() + " ||");
					}
				});
				DebugUtility.log("counter paused");
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						counter.clock.setText(counter.clock.getText().toString().replace(" ||", ""));
					}
				});
				DebugUtility.log("counter continued");
			}
		}
	}
	
	/**
	 * MONO renderer. Each step sets the root background to the current colour and advances
	 * letterIndex, playing the pre colours once and then looping the send colours. After time is
	 * up it plays the post colours, then loads the next scheduled job or calls onDone.
	 */
	private class Interrupter extends AsyncTask<Void, Void, Void> {

		private boolean paused = false;
		private int letterIndex = 0;

		@Override
		protected Void doInBackground(Void... args) {
			while(!isCancelled()) {
				if(!isPaused()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvSendHead.getRootView().setBackgroundColor(colors[letterIndex].getColor());
						}
					});
					
					// data.interrupt[1] ms after lastStart, the countdown pauses for
					// data.interrupt[2] ms and lastStart is reset.
					if(data.interrupt != null && new Date().getTime() > lastStart + data.interrupt[1]) {
						DebugUtility.log("breaker", "stopping " + Thread.currentThread().getName());
						counter.setPaused(true);
						try {
							Thread.sleep(data.interrupt[2]);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						DebugUtility.log("breaker", "restarting");
						counter.setPaused(false);
						lastStart = new Date().getTime();
					}

					if(!isTimeUp) {
						if(letterIndex < maxColorIndex)
							letterIndex ++;
						else letterIndex = pre_send_offset;
					} else {
						if(letterIndex < colors.length - 1)
							letterIndex ++;
						else if(scheduled) {
							isTimeUp = false;
							jobIndex ++;
							loadData(false);
							return null;
						} else onDone();
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else continue;
			}
			return null;
		}

		public boolean isPaused() {
			return paused;
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
			if(paused) {
				DebugUtility.log("renderer paused");
			} else {
				DebugUtility.log("renderer continued");
			}
		}

	}
	
	/**
	 * Draws a grid of cells, each filled with the next colour in colors. Each onDraw submits its
	 * invalidator, which sleeps and posts the next frame, so the view keeps redrawing until it is
	 * paused or done.
	 */
	private class DrawBoxView extends View {
		
		private int letterIndex = 0;
		/**
		 * The interrupt variant also pauses the countdown. Because it runs on the shared single
		 * executor, that pause delays every box's next frame.
		 */
		private Runnable invalidator = (data.interrupt == null) ?
				new Runnable() {
					@Override
					public void run() {
						try {
							if(sleepTime > 0) Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(counter == null || !counter.isPaused()) postInvalidate();
					}
				} : 
				new Runnable() {
					@Override
					public void run() {
						try {
							if(sleepTime > 0) Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(new Date().getTime() > lastStart + data.interrupt[1]) {
							DebugUtility.log("breaker", "stopping " + Thread.currentThread().getName());
							counter.setPaused(true);
							try {
								Thread.sleep(data.interrupt[2]);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							DebugUtility.log("breaker", "restarting");
							counter.setPaused(false);
							lastStart = new Date().getTime();
						}
						if(counter == null || !counter.isPaused()) postInvalidate();
					}
		};
		/**
		 * Cells are 6 dp, scaled by options.ratio. FULL and CALIBRATE replace the default 34x34
		 * cells with the fullscreen cell counts.
		 */
		private float width = 6 * IO_Util.getDensity(SendActivity.this);
		private float height = 6 * IO_Util.getDensity(SendActivity.this);
		private short rowCount = 34;
		private short colCount = 34;
		private RectF[] mRectF;
		private int measuredHeight;
		private int measuredWidth;
		private int margin;
		private final int bit;

		public DrawBoxView(int bit) {
			super(SendActivity.this);
			this.bit = bit;
			margin = (int)(5 * IO_Util.getDensity(SendActivity.this));
			DebugUtility.log("margin", margin + " " + this);
			if(options != null) {
				width *= options.ratio;
				height *= options.ratio;
				if(mode == SendMode.FULL || mode == SendMode.CALIBRATE) {
					rowCount = options.fullscreenHeight;
					colCount = options.fullscreenWidth;
				}
			}
			int num = rowCount * colCount;
			measuredHeight = Math.round(rowCount * height);
			measuredWidth = Math.round(colCount * width);

			mRectF = new RectF[num];
			int rec_count = 0;
			for (int row = 0; row < rowCount; row ++) {
				for (int col = 0; col < colCount; col ++) {
					// Dimensionen eines Rechtecks
					int left = Math.round(col * width);
					int top = Math.round(row * height);
					int right = Math.round((col + 1) * width);
					int bottom = Math.round((row + 1) * height);
					
					mRectF[rec_count] = new RectF(left, top, right, bottom);
					// next rectangle
					rec_count ++;
				}
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if(changed) {
				GridLayout.LayoutParams margins = (GridLayout.LayoutParams) getLayoutParams();
				// Applies a 5 dp margin on every side of the grid cell when the layout changes.
				margins.setMargins(margin, margin, margin, margin);
				DebugUtility.log("lifecycle", "onLayout " + getLayoutParams());
				setLayoutParams(margins);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size is fixed by the cell grid, whatever the parent offers.
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Draw the letters
			int z = 0;
			// Counts frames of every box while the benchmark window is open.
			if(isBenchmarkActive()) benchmarkCycles ++;
			// After time is up, colours advance toward the last post colour. Reaching it ends a
			// plain run through onDone, or reports this box through onBoxDone.
			if(isTimeUp) {
				for(z = 0; z < mRectF.length; z ++) {
					canvas.drawRect(mRectF[z], colors[letterIndex]);
					if(letterIndex < colors.length - 1)
						letterIndex ++;
					else {
						if(!scheduled)
							onDone();
						else onBoxDone(bit);
						break;
					}
				}
			} else {
				// If a whole frame fits before maxColorIndex, no wrap check is needed. For
				// example, 1156 cells starting at 900 with a maxColorIndex of 2000 need the
				// wrapping loop, which jumps back to pre_send_offset.
				if(letterIndex + mRectF.length < maxColorIndex) {
					for(z = 0; z < mRectF.length; z ++) {
						canvas.drawRect(mRectF[z], colors[letterIndex]);
						letterIndex ++;
					}
				} else for(z = 0; z < mRectF.length; z ++) {
					canvas.drawRect(mRectF[z], colors[letterIndex]);
					if(letterIndex < maxColorIndex)
						letterIndex ++;
					else letterIndex = pre_send_offset;
				}
			}
			
			executor.submit(invalidator);
		}
	}
	
	/**
	 * Synchronized because boxes report in turn. Once every bit is set, the views are removed and
	 * the next job is loaded.
	 */
	public synchronized void onBoxDone(int bit) {
		finishedBoxPattern |= bit;
		if((finishedBoxPattern & fullBoxPattern) == fullBoxPattern) {
			grid.removeAllViews();
			isTimeUp = false;
			jobIndex ++;
			loadData(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			// Calls the superclass directly, skipping the confirmation dialog.
			super.onBackPressed();
			break;
		case R.id.btn_info:
			RepetitionJob job;
			if(specs != null) job = new JobListAdapter(jobs).getItem(specs.jobIndex);
			else job = jobs[jobIndex];
			// Uses whole minutes by integer division; for example, 90,000 ms shows as 1 minute.
			String content = getString(R.string.duration) + ": " + job.getDuration() / 60000 + " ";
			if(job.getDuration() / 60000 == 1)
				content += getString(R.string.minute);
			else content += getString(R.string.minutes);
			content += "\n\n";
			for(short i = 0; i < job.getResultTitles().length; i ++) {
				String title = job.getResultTitles()[i];
				String potence = job.getResultPotencies()[i];
				content = content + title + (potence.isEmpty() ? "" : " (" + potence + ")") + "\n";
			}
			new AlertDialog.Builder(this)
			               .setNeutralButton(R.string.OK, null)
			               .setTitle(R.string.details)
			               .setMessage(content)
			               .show();
			break;
		default:
			// Reached by taps on the MONO background parent. It shows the labels and clock and
			// hides them again after 2.5 seconds.
			View clock = findViewById(R.id.tv_clock);
			tvSendHead.setVisibility(View.VISIBLE);
			tvUserData.setVisibility(View.VISIBLE);
			clock.setVisibility(View.VISIBLE);
			Runnable reHide = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvSendHead.setVisibility(View.GONE);
							tvUserData.setVisibility(View.GONE);
							clock.setVisibility(View.GONE);
						}
					});
				}
			};
			(new Thread(reHide)).start();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			if(counter != null) {
				counter.cancel(true);
				counter = null;
				// Cancels the countdown and sets Const.backToSelection before finishing. With job
				// logging, the slot is recorded as aborted.
				Const.backToSelection = true;
				if(Features.logUnscheduledJobs() && jobs != null) {
					RepetitionJob job;
					if(specs == null)
						job = jobs[jobIndex];
					else job = new JobListAdapter(jobs).getItem(specs.jobIndex);
					// A re-send's own repetition is the last one, added by prepareReSend; a
					// scheduled run's is the one it sends, in the file of its user; otherwise
					// slot 0 is used.
					if(!scheduled) currentRepIndex = (short)(specs != null ? job.getJobs().length - 1 : 0);
					job.getJobs()[currentRepIndex] = RepetitionJob.JOB_ABORTED;
					saveState(scheduled ? currentUserID : DataSingleton.get().currentUser.getID());
				}
				if(specs != null) setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		} else {
			// A cancelled AsyncTask does not call onPostExecute itself, so it is called here. That
			// marks the job aborted and starts the post colours, which then lead on to the next
			// job.
			counter.cancel(true);
			counter.onPostExecute(null);
		}
	}
}
