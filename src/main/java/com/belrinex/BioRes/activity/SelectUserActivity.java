/*
 * Lets the user pick, create, edit or delete User records and batch-send the saved check lists of
 * all users. onCreate makes sure DataSingleton holds DBs, through an asynchronous NetworkUtility
 * request or the cached copy, and may forward straight to MainActivity. onStart loads the users
 * into the users array, which the list adapter and the create and delete paths share and which is
 * replaced rather than resized. Picking or creating a user stores it in DataSingleton.currentUser
 * and opens MainActivity. Batch sending walks the users through batchSendIndex and pauses at each
 * user with a non-empty list until onFinishedRequest or onActivityResult calls
 * runBatchSendIteration again.
 */
package com.belrinex.BioRes.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.TZAdapter;
import com.belrinex.BioRes.adapter.UserListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.LocationListener;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.AsyncErrorAlert;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserActivity extends com.belrinex.BioRes.activity.AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Starts empty so that the length checks in onStart, manageUsers and deleteUser work before or
	 * without a successful read; each change assigns a new array.
	 */
	User users[] = new User[0];
	/**
	 * -1 means no batch send is running; otherwise it is the index of the user whose list is being
	 * sent, so the next iteration resumes at the following user.
	 */
	private short batchSendIndex = -1;
	/**
	 * When the launching intent carries this extra, the end of request 2 in onFinishedRequest
	 * skips fetching news.
	 */
	public static final String EXTRA_NO_NEWS = "noNews"; 
	
	/**
	 * batchSend's tag carries the SendConfig of a denied send from onFinishedRequest to
	 * onActivityResult, so the send can be checked again after returning.
	 */
	Button hereButton, batchSend;
	EditText
		et_first,
		et_last,
		et_birth,
		et_email,
		et_time,
		et_lat,
		et_long,
		et_radius;
	TextView
		tv_firstname,
		tv_lastname,
		tv_email,
		tv_birthday,
		tv_address,
		tv_zip,
		tv_city,
		tv_number;
	TabHost host;
	UserListAdapter userAdapter; 
	Spinner TZone;
	RadioGroup rgUserType;
	TableLayout userForm;
	TableRow 
		tr_address,
		tr_number,
		tr_zip,
		tr_city,
		tr_lastname,
		tr_email,
		tr_birthplace,
		tr_timezone,
		tr_birthtime,
		tr_birthday,
		tr_lat,
		tr_long,
		tr_radius,
		tr_description,
		tr_contactName;
	
	View line1, line2;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent;
		// Config.offline forces the offline path even when the device has a connection.
		boolean onlineOK = NetworkUtility.isOnline(getApplicationContext()) && !Config.offline;
		
		// With no DBs in memory, online mode starts request 2 asynchronously, and its result
		// arrives in onFinishedRequest; offline mode loads the cached DBs at once.
		if(DataSingleton.get().getDBs().length == 0)
		{
			if(onlineOK)
			{
				new NetworkUtility((byte) 2)
				.setDialog(PopupController.getProgressDialog(this))
				.execute();
			}
			else
				IO_Util.loadCachedDBs(this);
		}
		
		// Online with still no DBs, the forward to MainActivity waits for onFinishedRequest,
		// because the request has not finished yet.
		if(!onlineOK || DataSingleton.get().getDBs().length > 0)
		{
			if(!Features.hasUserSelection())
			{
				intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		}

		// finish() does not end onCreate, so this return keeps the screen from being built when it
		// is skipped or handled elsewhere; onStart repeats the same check.
		if(Modules.clientManagement.isActivated() || !Features.hasUserSelection()) return;
		
		setUpScreen();

		// App modes 4 and 5 relabel the first-name field with the dogName and catName strings.
		switch(App.APP_MODE)
		{
			case 4:
				tv_firstname.setText(R.string.dogName);
				break;
			case 5:
				tv_firstname.setText(R.string.catName);
				break;
		}
	}

	/** The layout with its tabs, buttons and new-user form; SelectUserMed sets it up the same way. */
	void setUpScreen()
	{
		// findViews has to run right after setContentView, since every later step here and in
		// onStart reads the fields it fills.
		setContentView(R.layout.activity_select_user);
		
		findViews();
		
		host = (TabHost) findViewById(R.id.clientsTabHost);
		host.setup();

		TabHost.TabSpec existingTab = host.newTabSpec("existing");
		TabHost.TabSpec newTab = host.newTabSpec("new");
		// The new-user tab is added before the existing-users tab, so new is the default; onStart
		// switches to existing once users are present.
		loadTabIcons(existingTab, newTab);
		
		host.addTab(newTab.setContent(R.id.tabNewUsers));
		host.addTab(existingTab.setContent(R.id.tabExistingUsers));

		TabHost.TabSpec spec = host.newTabSpec("more")
				.setContent(R.id.tab3)
				.setIndicator(getString(R.string.allDBs));
		host.addTab(spec);

		batchSend = (Button) findViewById(R.id.btn_send);
		// The info button is shown or hidden together with the send button, because it only
		// explains what a batch send would transmit.
		if(Features.hasBatchSend())
		{
			batchSend.setOnClickListener(this);
			findViewById(R.id.btn_info).setOnClickListener(this);
		}
		else
		{
			batchSend.setVisibility(View.GONE);
			findViewById(R.id.btn_info).setVisibility(View.GONE);
		}

		initUserType();
	
		// Wraps the layout's hint, e.g. a hint of "time" becomes "HH:mm (time)".
		String hint = "HH:mm (";
		hint += et_time.getHint().toString();
		hint += ")";
		et_time.setHint(hint);
		
		findViewById(R.id.tr_userID).setVisibility(View.GONE);

		findViewById(R.id.btn_feedback).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);

		// preselect the device's time zone
		int selectionIndex = 0;
		TZAdapter tzAdapter = new TZAdapter(this);
		for(int i = 1; i < tzAdapter.getCount(); i++)
		{
			if(tzAdapter.getItem(i).getID().equals(java.util.TimeZone.getDefault().getID()))
			{
				selectionIndex = i;
				break;
			}
		}
		TZone.setAdapter(tzAdapter);
		TZone.setSelection(selectionIndex);
		
		hereButton.setOnClickListener(this);
		
		// initialize user form
		if(!Features.supportsUserTypes())
		{
			adjustUserForm(User.determineType(null));
		}
		else
			userForm.setVisibility(View.GONE);	
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void loadTabIcons(TabHost.TabSpec existingTab, TabHost.TabSpec newTab)
	{
		// getDrawable(int) on Context exists from LOLLIPOP on; older devices use the Resources
		// variant.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			existingTab.setIndicator("", getDrawable(R.drawable.ic_menu_allfriends));
			newTab.setIndicator("", getDrawable(R.drawable.ic_menu_invite));
		}
		else 
		{
			existingTab.setIndicator("", getResources().getDrawable(R.drawable.ic_menu_allfriends));
			newTab.setIndicator("", getResources().getDrawable(R.drawable.ic_menu_invite));			
		}
	}
	
	void adoptCheckListNames()
	{
		// Runs on a background thread; it copies each of Config's check list names into every
		// user, saves the users, and only after a successful save sets
		// Config.useIndividualCheckListNames and saves the config. If the save fails, the flag
		// stays null and onStart tries again on the next start.
		if(!Features.hasFixedCheckListNames())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Config conf = new Config();
					
					for(User u : users)
						for(byte i = 0; i < conf.getChecklistNameCount(); i++)
							u.setCheckListName(i, conf.getCheckListName(i));
					
					if(IO_Util.saveUsers(users, SelectUserActivity.this))
					{
						Config.useIndividualCheckListNames = true;
						try
						{
							IO_Util.saveConfig(SelectUserActivity.this);
						}
						catch(JSONException | IOException e)
						{
							e.printStackTrace();
							DebugUtility.logException(e);
						}
					}
				}
			}).start();
		}
	}

	void initUserType()
	{
		if(!Features.supportsUserTypes())
			rgUserType.setVisibility(View.GONE);
		else
			rgUserType.setOnCheckedChangeListener(this);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void loadCoords()
	{
		// On M and later the permission is asked for at runtime with request code 5;
		// onRequestPermissionsResult calls loadCoords again once it is granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
		}
		else
			DataUtility.getCoordinates(new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					et_lat.setText(String.valueOf(location.getLatitude()));
					et_long.setText(String.valueOf(location.getLongitude()));
					// Accuracy is rounded up before the check, so 30.2 becomes 31 and shows the
					// GPS warning, while exactly 30.0 does not.
					int accuracy = (int) Math.ceil(location.getAccuracy());
					if(accuracy > 30)
						PopupController.showGPSWarning(SelectUserActivity.this, accuracy);
				}

				@Override
				public void onError()
				{
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			}, this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// currentBatch of -1 means no batch is active, so any leftover DB selection is dropped
		// whenever the screen returns.
		if(DataSingleton.get().currentBatch == -1)
			DataSingleton.get().clearDBSelection();
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(requestCode == 5)
		{
			// An empty grantResults array, as with a cancelled request, counts as a refusal, and
			// no coordinates are loaded.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				loadCoords();
			}
		}
		else 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// When client management is active, the action to select a user is hidden, since this
		// screen is then not used for that.
		if(Features.hasAdvancedActionbar() && Modules.clientManagement.isActivated())
		{
			MenuItem item = menu.findItem(R.id.action_select_user);
			item.setVisible(false);
		}
		
		return true;
	}

	void findViews()
	{
		tv_firstname = (TextView) findViewById(R.id.tv_firstname);
		et_first = (EditText) findViewById(R.id.et_firstname);

		tr_lastname = (TableRow) findViewById(R.id.tr_lastname);
		tv_lastname = (TextView) findViewById(R.id.tv_lastname);
		et_last = (EditText) findViewById(R.id.et_lastname);

		tr_description = (TableRow) findViewById(R.id.tr_description);
		tr_contactName = (TableRow) findViewById(R.id.tr_contactName);
		
		tr_birthday = (TableRow) findViewById(R.id.tr_birthday);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		// The birthday field comes from IO_Util.setDateHint rather than findViewById, so its hint
		// matches the date format used for parsing.
		et_birth = IO_Util.setDateHint(this);

		tr_address = (TableRow) findViewById(R.id.tr_address);
		tv_address = (TextView) findViewById(R.id.tv_address);		

		tr_email = (TableRow) findViewById(R.id.tr_email);
		tv_email = (TextView) findViewById(R.id.tv_email);
		et_email = (EditText) findViewById(R.id.et_email);

		tr_birthtime = (TableRow) findViewById(R.id.tr_birthtime);
		et_time = (EditText) findViewById(R.id.et_birthtime);

		tr_timezone = (TableRow) findViewById(R.id.tr_timezone);
		TZone = (Spinner) findViewById(R.id.TimeZoneSpinner);

		tr_number = (TableRow) findViewById(R.id.tr_number);
		tv_number = (TextView) findViewById(R.id.tv_number);
		
		tr_zip = (TableRow) findViewById(R.id.tr_zip);
		tv_zip = (TextView) findViewById(R.id.tv_zip);

		tr_city = (TableRow) findViewById(R.id.tr_city);
		tv_city = (TextView) findViewById(R.id.tv_city);
		
		tr_birthplace = (TableRow) findViewById(R.id.tr_birthplace);
		
		tr_lat = (TableRow) findViewById(R.id.tr_lat);
		tr_long = (TableRow) findViewById(R.id.tr_long);
		et_lat = (EditText) findViewById(R.id.et_lat);
		et_long = (EditText) findViewById(R.id.et_long);
		
		tr_radius = (TableRow) findViewById(R.id.tr_radius);
		et_radius = (EditText) findViewById(R.id.et_radius);
		
		hereButton = (Button) findViewById(R.id.btn_here);
		
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		
		rgUserType = (RadioGroup) findViewById(R.id.rg_userType);
		userForm = (TableLayout) findViewById(R.id.table_userForm);
	}

	protected void onStart()
	{
		super.onStart();
		
		if(Modules.clientManagement.isActivated() || !Features.hasUserSelection()) return;
		
		try
		{
			// readUsers may return null, which becomes an empty array; on an exception the
			// previous array stays in place.
			users = IO_Util.readUsers(this);
			if(users == null)
				users = new User[0];
			
			// Individual check list names are adopted only once: while the Config flag is still
			// null and more than one check list is allowed.
			if(Config.useIndividualCheckListNames == null && Features.getMaxChecklists() > 1)
				adoptCheckListNames();
		}
		catch(IOException | JSONException e1)
		{
			e1.printStackTrace();
			Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e1);
		}
		
		// userAdapter is null only on the first start of this instance, so a later onStart leaves
		// the tab the user was on.
		if(users.length > 0 && userAdapter == null)
		{	// when modifying active user, don't hide user form. when first user is created, userAdapter will be != null  
			host.setCurrentTabByTag("existing");
		}

		final ListView listView = (ListView) findViewById(R.id.lv_people);		
		
		// The header count check keeps repeated onStart calls from adding the test-object header
		// more than once; onItemClick then treats position 0 as that header.
		if(listView.getHeaderViewsCount() == 0 && Features.hasTestObjectUser())
		{
			View header = View.inflate(this, R.layout.listitem_users, null);
			
			((TextView) header.findViewById(R.id.tv_name)).setText(R.string.test_object);
			header.findViewById(R.id.tv_birthday).setVisibility(View.GONE);
			
			listView.addHeaderView(header);
		}
		
		// A new adapter is built on every start; it is attached only after the empty filter has
		// run, so the list never shows an unfiltered state.
		userAdapter = new UserListAdapter(this);
		Filter f = userAdapter.getFilter();
		f.filter("", new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count)
			{
				listView.setAdapter(userAdapter);
			}
		});
		listView.setOnItemClickListener(this);
		
		// With fewer than 4 users the list gets height 0 and a weight of half the user count, e.g.
		// 0 users give weight 0, 1 user 0.5 and 3 users 1.5; with 4 or more the layout's own size
		// applies.
		if(users.length < 4)
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, users.length / 2f));
		
		if(App.MAX_USERS > 1)
			listView.setOnItemLongClickListener(this);
		
		// With a limit of one user that is already used, the new-user button and form are hidden
		// and the hint changes; otherwise the button is wired to onClick.
		if(App.MAX_USERS == 1 && users.length > 0)
		{	// only one user -> hide new user form/button
			findViewById(R.id.btn_newPerson).setVisibility(View.GONE);
			userForm.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_userFormHint)).setText(R.string.userFormHintPersonalBuy);
		}
		else
		{
			if(App.MAX_USERS == 1)
				((TextView) findViewById(R.id.tv_userFormHint)).setText(R.string.userFormHintPersonal);
			
			Button btn = (Button) findViewById(R.id.btn_newPerson);
			btn.setOnClickListener(this);
		}
	}
	
	public User[] getUsers()
	{
		return users;
	}

	public UserListAdapter getUserAdapter()
	{
		return userAdapter;
	}
	
	/**
	 * Switches DataSingleton.currentUser to each user in turn to load that user's list, then
	 * restores the original user and clears the list again. Entries stay null for users whose list
	 * is empty or who have no send config, so the result is index-aligned with users.
	 */
	private SendConfig[] collectBatchSendInfo()
	{
		SendConfig configs[] = new SendConfig[users.length];
		
		User origUser = DataSingleton.get().currentUser;
		short i;
		Result[] list;
		
		for(i = 0; i < users.length; i++)
		{
			DataSingleton.get().currentUser = users[i];
			
			DataSingleton.get().clearCheckList();
			list = DataSingleton.get().getCheckListItems((byte) 2);

			if(list.length == 0)
				DebugUtility.log("batch", "empty list for user " + users[i].getFullName());
			else
			{
				SendConfig conf = IO_Util.getCheckListConfig((byte) 2, this);
				if(conf == null)
				{
					DebugUtility.log("batch", "no config for user " + users[i].getFullName());
				}
				else
				{
					configs[i] = conf;
				}
			}
		}

		DataSingleton.get().currentUser = origUser;
		DataSingleton.get().clearCheckList();
		
		return configs;
	}

	private void showBatchSendInfo()
	{
		StringBuilder sb = new StringBuilder();
		SendConfig configs[] = collectBatchSendInfo();
		
		// Builds one line per user with a config, e.g. "Name: <duration / 60> min, <mode>";
		// CALIBRATE adds no mode text, and when no line is written the empty-list message is shown
		// instead.
		for(short i = 0; i < users.length; i++)
		{
			if(configs[i] != null)
			{
				sb.append(users[i].getFullName()).append(": ").append((configs[i].duration / 60)).append(" min, ");
				
				switch(configs[i].mode)
				{
					case GRID:
					{
						sb.append(getString(R.string.grid));
						break;
					}
					case FULL:
					{
						sb.append(getString(R.string.fullscreen));
						break;
					}
					case CALIBRATE:
						break;
					case MONO:
					{
						sb.append(getString(R.string.monochrome));
						break;
					}
					case ORGON:
					{
						sb.append(getString(R.string.orgon_device));
						break;
					}
					default:
					{
						sb.append(getString(R.string.single_box));
						break;
					}
				}
				
				sb.append('\n');
			}
		}
		
		if(sb.length() == 0)
			sb.append(getString(R.string.empty_list));
		
		new AlertDialog.Builder(this)
		.setNeutralButton(R.string.OK, null)
		.setMessage(sb)
		.show();
	}

	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_send:
			{
				// Sending, sharing and feedback all need a connection, so each one stops with a
				// toast in offline mode.
				if(Config.offline)
				{
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}

				Runnable startBatchSend = new Runnable()
				{
					@Override
					public void run()
					{
						runBatchSendIteration();
					}
				};
				
				// The send rules are shown first unless Config.skipSendRules is set; showRules
				// runs the batch send as its callback.
				if(Config.skipSendRules)
					startBatchSend.run();
				else
					showRules(startBatchSend, "send");
				
				break;
			}
			case R.id.btn_share:
			{
				if(Config.offline)
				{
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}
				
				Intent intent = new Intent(getApplicationContext(), EmailActivity.class);
				intent.putExtra("mode", "share");
				startActivity(intent);
				break;
			}
			case R.id.btn_feedback:
			{
				if(Config.offline)
				{
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
					break;
				}
				
				Intent intent = new Intent(getApplicationContext(), EmailActivity.class);
				intent.putExtra("mode", "feedback");
				startActivity(intent);
				break;
			}
			case R.id.btn_info:
			{
				showBatchSendInfo();
				break;
			}
			case R.id.btn_here:
			{
				loadCoords();
				break;
			}
			default:
			{
				
				// Any other clicked view, such as the new-person button, creates a user.
				// createUser runs at once when checkUserProperties returns true; otherwise it runs
				// only if checkUserProperties calls the callback later.
				Runnable callback = new Runnable()
				{
					public void run()
					{
						createUser();						
					}
				};
				
				if(DataUtility.checkUserProperties(this, callback, et_first, et_last, et_email, et_birth, et_time, TZone, rgUserType))
				{
					createUser();
				}
				break;
			}
		}
	}

	private void runBatchSendIteration()
	{
		if(!Config.offline && NetworkUtility.isOnline(this))
		{
			// Each call resumes after batchSendIndex, so this method is re-entered once per user
			// with a list; first is true only on the call that started the batch.
			boolean first = batchSendIndex == -1;
			Result[] list;
			SendConfig conf;
			
			for(short i = (short) (batchSendIndex + 1); i < users.length; i++)
			{
				// currentUser is left on the user being sent, because onFinishedRequest case 9 and
				// onActivityResult read that user's list and config through DataSingleton.
				DataSingleton.get().currentUser = users[i];
				DataSingleton.get().clearCheckList();
				list = DataSingleton.get().getCheckListItems((byte) 2);

				if(list.length == 0)
					DebugUtility.log("batch", "empty list for user " + users[i].getFullName());
				else
				{
					// The index is stored before the config check, so a user without config is
					// skipped and not retried on the next call.
					batchSendIndex = i;
					conf = IO_Util.getCheckListConfig((byte) 2, this);
					if(conf == null)
						DebugUtility.log("batch", "no config for user " + users[i].getFullName());
					else
					{
						// Hands control to the permission check and returns; the batch goes on
						// when runBatchSendIteration is called again from onFinishedRequest or
						// from the SendActivity result.
						FlowController.checkSendPermission(list, conf.mode == SendMode.MONO, this);
						return; // return until callback is done
					}
				}
			}
			// finished or empty
			if(first)
				Toast.makeText(getApplicationContext(), R.string.empty_list, Toast.LENGTH_LONG).show();
			
			// Resetting the index and the tag ends the batch, so the next press of the send button
			// starts again at the first user.
			batchSendIndex = -1;
			batchSend.setTag(null);
		}
		else
		{
			new AsyncErrorAlert(R.string.connect_to_internet, this).run();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// batch sending needs a connection and a session
		if(hasFocus && batchSend != null)
		{
			// Checked each time the window gains focus, so the button follows changes in
			// connectivity, offline mode and session ID while other screens were open.
			batchSend.setEnabled(!Config.offline && NetworkUtility.isOnline(this) && !DataSingleton.get().SID.isEmpty());
		}
	}
	
	/**
	 * Extracts values from the form and creates the new user.
	 */
	private void createUser()
	{
		EditText et_birthplace = (EditText) findViewById(R.id.et_birthplace);
		EditText et_address = (EditText) findViewById(R.id.et_address);
		EditText et_zip = (EditText) findViewById(R.id.et_zip);
		EditText et_house = (EditText) findViewById(R.id.et_house);
		EditText et_city = (EditText) findViewById(R.id.et_city);
		EditText et_contact = (EditText) findViewById(R.id.et_contactName);
		EditText et_description = (EditText) findViewById(R.id.et_description);
		
		// process birth date
		Date d;
		String tz_id = null, birthTime;
		
		birthTime = et_time.getText().toString();
		
		try
		{
			// An empty birth date is stored as epoch 0 with no time zone ID; the date, time and
			// zone are only read when a date is given.
			if(et_birth.getText().toString().isEmpty())
				d = new Date(0);
			else
			{
				TimeZone TZ = (TimeZone) TZone.getSelectedItem();
				DateFormat f = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				f.setTimeZone(TZ);
				d = f.parse(et_birth.getText().toString());
				
				if(!birthTime.isEmpty())
				{
					DateFormat f2 = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
					f2.setTimeZone(TZ);
					// The time is parsed on 1 January 1970 in the chosen zone, and adding the
					// zone's offset turns it into milliseconds after local midnight. For a zone at
					// UTC+1, "10:30" parses to 34,200,000 ms, plus 3,600,000 gives 37,800,000,
					// i.e. 10.5 hours after the birth date's local midnight.
					long t = f2.parse(birthTime).getTime();
					d.setTime(d.getTime() + t + TZ.getOffset(t)); // adds all milliseconds up
				}
				
				tz_id = TZ.getID();
			}
	            
	        // The ID uses the same max-plus-one rule as manageUsers, so the ID of the stored user
	        // matches the log file that manageUsers checks.
	        int id = getNewUserID(users);
			User.Type type = getUserTypeFromForm(rgUserType);
	        
	    	String city = "";
	    	String zip = "";
	    	String house = "";
	    	String address = "";
			
	    	// For groups the address fields stay empty on the user itself and are stored as
	    	// contact data further below.
	    	if(type != User.Type.GROUP)
	    	{
		    	city = et_city.getText().toString().trim();
		    	zip = et_zip.getText().toString().trim();
		    	house = et_house.getText().toString().trim();
		    	address = et_address.getText().toString().trim();
	    	}
			User newUser = new User(
					id,
					type,
					et_first.getText().toString().trim(),
					et_last.getText().toString().trim(),
					d.getTime(),
					et_email.getText().toString().trim(),
					address,
					tz_id,
					et_birthplace.getText().toString().trim(),
				    city,
					zip,
					house,
					new Date().getTime()
					);

	    	if(type == User.Type.GROUP)
	    	{
				newUser.setContactCity(et_city.getText().toString().trim());
				newUser.setContactHouseNumber(et_house.getText().toString().trim());
				newUser.setContactStreet(et_address.getText().toString().trim());
				newUser.setContactZip(et_zip.getText().toString().trim());
				newUser.setContactName(et_contact.getText().toString().trim());
				newUser.setDescription(et_description.getText().toString().trim());
	    	}
	    	else if(type == User.Type.PLACE || type == User.Type.PLANT)
	    	{
	    		String tmp = et_radius.getText().toString().trim();
	    		
	    		// Empty fields leave radius and coordinates unset. Any other text goes through
	    		// Float.valueOf; text that is no number stops the creation with a toast.
	    		if(!tmp.isEmpty())
	    			newUser.setRadius(Float.valueOf(tmp));
	    		
	    		tmp = et_lat.getText().toString().trim();
	    		
	    		if(!tmp.isEmpty())
	    			newUser.setLat(Float.valueOf(tmp));
	    		
	    		tmp = et_long.getText().toString().trim();
	    		
	    		if(!tmp.isEmpty())
	    			newUser.setLongitude(Float.valueOf(tmp));
	    	}
		// The old user's check list is cleared before manageUsers makes the new user current.
		if(DataSingleton.get().currentUser != null)
			DataSingleton.get().clearCheckList();
		// The form is reset and MainActivity opened only when manageUsers accepts and saves the
		// user; on a full list or a failed save the typed input stays.
		if(manageUsers(newUser))
		{
			// reset form when everything went well
			et_address.setText("");
			et_first.setText("");
			et_last.setText("");
			et_birthplace.setText("");
			et_birth.setText("");
			et_email.setText("");
			et_time.setText("");
			et_city.setText("");
			et_house.setText("");
			et_zip.setText("");
			et_lat.setText("");
			et_long.setText("");
			
			// The zone search repeats the preselection of setUpScreen, so the spinner returns to
			// the device's zone.
			int selectionIndex = 0;
			TZAdapter adapter = (TZAdapter) TZone.getAdapter();
			for(int i = 1; i < adapter.getCount(); i++)
			{
				if(adapter.getItem(i).getID().equals(java.util.TimeZone.getDefault().getID()))
				{
					selectionIndex = i;
					break;
				}
			}
			TZone.setSelection(selectionIndex);

			// start check list activity
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
	} catch (ParseException e) {
		e.printStackTrace();
		Toast.makeText(getApplicationContext(), R.string.error_date_conversion, Toast.LENGTH_SHORT).show();
		DebugUtility.logException(e);
	} catch (NumberFormatException e) {
		Toast.makeText(getApplicationContext(), R.string.error_number_conversion, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public static User.Type getUserTypeFromForm(RadioGroup rg)
	{
		User.Type type = null;

		if(Features.supportsUserTypes())
		{
			// -1 means no radio button is checked and yields null; an ID not listed here throws.
			switch(rg.getCheckedRadioButtonId())
			{
				case(-1):
					break; // no check
				case(R.id.rb_human):
					type = User.Type.HUMAN;
					break;
				case(R.id.rb_animal):
					type = User.Type.ANIMAL;
					break;
				case(R.id.rb_plant):
					type = User.Type.PLANT;
					break;
				case(R.id.rb_place):
					type = User.Type.PLACE;
					break;
				case(R.id.rb_group):
					type = User.Type.GROUP;
					break;
				default:
					throw new RuntimeException("illegal user type");
			}
		}
		else
			type = User.determineType(null);
		
		return type;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		User user;
		// Captured before any change so that changeUser can compare old and new IDs, even after
		// the type popup.
		final User oldUser = DataSingleton.get().currentUser;
		
		// Position 0 is the test-object header added in onStart under the same feature check; it
		// becomes a fresh OBJECT user with ID -1 that is not stored in users.
		if(Features.hasTestObjectUser() && position == 0)
		{	// item from list header
			User.Type type = User.Type.OBJECT;
	    	String firstname = getString(R.string.object_user1);
	    	String lastname = getString(R.string.object_user2);

			DebugUtility.log("selected user: object");
			
			user = new User(-1, type, firstname, lastname);
		}
		else
		{
			DebugUtility.log("selected user: " + ((User)((ListView)parent).getItemAtPosition(position)).getID());
			user = (User)((ListView)parent).getItemAtPosition(position);
		}
		
		Runnable finishUserSelection = new Runnable()
		{
			@Override
			public void run()
			{
				if(IO_Util.saveUsers(users, getApplicationContext()))
				{
					changeUser(oldUser, user);
				}
			}};
		
		// A user without a type has to be given one first; the popup's callback saves all users,
		// and so the new type, before switching.
		if(user.getType() == null)
		{
			PopupController.showUserTypePopup(user, this, finishUserSelection);
		}
		else
			changeUser(oldUser, user);
	}

	void changeUser(User oldUser, User newUser)
	{
		// extraText is kept only when the same user is selected again; the check list is cleared
		// only when a user was active before.
		if(oldUser == null || oldUser.getID() != newUser.getID())
			DataSingleton.get().extraText = "";
		if(oldUser != null)
			DataSingleton.get().clearCheckList();

		DataSingleton.get().currentUser = newUser;
		
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
	}
	
	/**
	 * Returns one more than the highest ID, or 0 for an empty array. For IDs {0, 3, 1}: 0 gives 1,
	 * 3 gives 4, and 1 is lower than 4, so the result is 4.
	 */
	static int getNewUserID(User[] users)
	{
    	int id = 0;
    	
		for(short i = 0; i < users.length; i++)
			if(users[i].getID() >= id)
				id = users[i].getID() + 1;
		
		return id;
	}
	
	/**
	 * Without user selection nothing is stored and true is returned. Otherwise the user is
	 * appended to a new array one longer than the old one, and becomes current only if saving the
	 * array succeeds.
	 */
	boolean manageUsers(User u)
	{
		if(Features.hasUserSelection())
		{
			// Equality is enough, because this is the only method here that adds users and it
			// stops at the limit.
			if(users.length == App.MAX_USERS)
			{
				Toast.makeText(getApplicationContext(), R.string.error_userListFull, Toast.LENGTH_LONG).show();
				return false;
			}
			
			User[] users = this.users;
			
			this.users = new User[users.length + 1];
			
			for(short i = 0; i < users.length; i++)
			{
				this.users[i] = users[i];
			}
			
			int id = getNewUserID(users);
			
			this.users[users.length] = u;		
			// A log file left over under the new ID is deleted so that the new user does not
			// inherit it; only when deleting fails is the warning with the file name shown.
			if(FS_Utility.fileExistsExternal(IO_Util.generateLogFilename(id), this)
				&& !FS_Utility.deleteFileExternal(IO_Util.generateLogFilename(id), this))
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setNeutralButton("OK", null);
				b.setTitle(R.string.warning);
				b.setMessage(getString(R.string.double_log) + " " + IO_Util.generateLogFilename(id));
				b.show();
			}
			
			if(IO_Util.saveUsers(this.users, this))
			{	// enables viewing of CheckList results
				DataSingleton.get().currentUser = u;
				return true;
			}
			
			return false;
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed()
	{
		// With Config.skipIntro, back closes the whole task instead of returning to the previous
		// screen.
		if(Config.skipIntro)
			finishAffinity();
		else
			super.onBackPressed();
	}
	
	// asks for confirmation, then deletes the user and all of his data; the last user can't be deleted
	void deleteUser(final int id)
	{
		// IDs of -1 or lower, like the test object's, belong to no stored user and are ignored.
		if(id <= -1) return;
		
		if(users.length == 1)
		{
			Toast.makeText(getApplicationContext(), R.string.error_last_user, Toast.LENGTH_LONG).show();
		}
		else
		{
			
			// The index is looked up before the dialog opens and passed on to deleteUserNow, which
			// removes the user at that index.
			final short position = IO_Util.getUserIndexByID(id, users);
			
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			
			b.setTitle(R.string.confirm_delete);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteUserNow(id, position);					
				}};
			
			b.setNegativeButton(getString(R.string.no).toUpperCase(Locale.getDefault()), null);
			b.setPositiveButton(getString(R.string.yes).toUpperCase(Locale.getDefault()), listener);
			
			b.show();
		}
	}
	
	void deleteUserNow(final int id, final short position)
	{
		// delete checkLists
		try
		{
			// The checklists go first; if they cannot be deleted, nothing else is touched.
			if(!IO_Util.deleteChecklists(this, id)) return;
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e1);
			return;
		}
		
		// set current user null if he is to be deleted
		if(DataSingleton.get().currentUser != null && id == DataSingleton.get().currentUser.getID())
			DataSingleton.get().currentUser = null;
		
		short i;
		
		// Copies every user except the one at position. This assumes position is a valid
		// index into users.
		final User[] newUsers = new User[users.length - 1];
		
		// Example: with 3 users and position 1, newUsers becomes [users[0], users[2]].
		for(i = 0; i < position; i++)
			newUsers[i] = users[i];
		
		for(i = position; i < newUsers.length; i++)
			newUsers[i] = users[i + 1];
		
		
		// delete user log file
		if(!FS_Utility.deleteFileExternal(IO_Util.generateLogFilename((short) id), this))
		{
			Toast.makeText(this, R.string.error_deleting_log, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Test values are removed and the whole testvalues file is written again only when
			// this user had an entry.
			if(DataSingleton.get().testValues.get(id) != null)
			{
				DataSingleton.get().testValues.remove(id);
				
				try
				{
					JSONObject obj = IO_Util.testValuesToJSON();
					FS_Utility.filePutContent(obj.toString(), "testvalues", this);
				}
				catch(IOException | JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(this, R.string.error_while_saving, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			
			// remove historical data for this user (if existing)
			File dir = FS_Utility.getExternalDir(this);
			File userDir = new File(dir, "" + id);
			
			if(userDir.exists())
			{
				try
				{
					Process proc = Runtime.getRuntime().exec("rm -r " + userDir.getAbsolutePath());
					int exitCode = proc.waitFor();
					
					// A positive exit code from rm is turned into an IOException so that it shares
					// the error toast and the early return.
					if(exitCode > 0)
						throw new IOException("Exit code: " + proc.exitValue());
				}
				catch(IOException | InterruptedException e)
				{
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files) + userDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			
			// remove sounds of this user
			userDir = FS_Utility.getSoundDir(getApplicationContext(), id);
			if(userDir.exists())
			{
				try
				{
					Process proc = Runtime.getRuntime().exec("rm -r " + userDir.getAbsolutePath());
					int exitCode = proc.waitFor();
					
					if(exitCode > 0)
						throw new IOException("Exit code: " + proc.exitValue());
				}
				catch(IOException | InterruptedException e)
				{
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files) + userDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}

			// remove PDFs including directory of this user
			userDir = IO_Util.getPDFDir(id, this);
			if(userDir.exists())
			{
				try
				{
					Process proc = Runtime.getRuntime().exec("rm -r " + userDir.getAbsolutePath());
					int exitCode = proc.waitFor();
					
					if(exitCode > 0)
						throw new IOException("Exit code: " + proc.exitValue());
				}
				catch(IOException | InterruptedException e)
				{
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.error_deleting_user_files) + userDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					return;
				}
			}
			
			// Only after all files are gone is the shortened array adopted and saved; the list is
			// then refreshed through the filter unless client management is active.
			SelectUserActivity.this.users = newUsers;
			IO_Util.saveUsers(users, this);
			
			if(!Modules.clientManagement.isActivated())
			{
				getUserAdapter().getFilter().filter("");
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id)
	{
		DebugUtility.log("longClick: " + position);
		// Returning true consumes the long press, so no item click follows, also for ignored IDs.
		if(id <= -1) return true;
		
		// The adapter's item id is passed on as the user ID. Without edit support a long press
		// goes straight to the delete confirmation.
		if(Features.canEditUsers())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.user_what_to_do);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					if(which == DialogInterface.BUTTON_POSITIVE) // edit user
					{
						Intent intent = new Intent(getApplicationContext(), ChangeDataActivity.class);
						intent.putExtra("ID", (int)id);
						// Request 102 is answered in onActivityResult, which reloads the edited
						// users.
						startActivityForResult(intent, 102);
					}
					else
						deleteUser((int)id);
				}};
			
			b.setNegativeButton(R.string.delete, listener);
			b.setNeutralButton(R.string.cancel, null);
			b.setPositiveButton(R.string.edit, listener);
			
			b.show();
		}
		else
			deleteUser((int)id);
		
		return true;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After an edit the users are read again; a null result keeps the current array, and the
		// adapter is told to redraw.
		if(resultCode == RESULT_OK && requestCode == 102)
		{
			try
			{
				User[] users = IO_Util.readUsers(this);
				if(users != null)
					this.users = users;
				getUserAdapter().notifyDataSetChanged();
			}
			catch(IOException | JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
		}
		else if(requestCode == 111)
		{
			runBatchSendIteration();
		}
		else if(requestCode == 9 && resultCode == WebViewActivity.RESULT_CHECK_PERM_AGAIN)
		{
			// retry sending
			
			SendConfig conf = (SendConfig) batchSend.getTag();
			batchSend.setTag(null);
			
			FlowController.checkSendPermission(DataSingleton.get().getCheckListItems((byte) 2), conf.mode == SendMode.MONO, this);
		}
	}
	
	@Override
	public void onFinishedRequest(byte task, Boolean success, Object obj)
	{
		switch(task)
		{
			case 2:
				// Request 2 was started by onCreate when no DBs were loaded; it still shows a
				// toast when the list stays empty, and then goes on.
				if(DataSingleton.get().getDBs().length == 0)
				{
					Toast.makeText(getApplicationContext(), R.string.error_no_dbs, Toast.LENGTH_LONG).show();
				}
				
				/*
				 * in this case we're coming from the beginning;
				 * no info on the parent/main activity is available
				 * first check for updates
				 */
				if(NetworkUtility.isOnline(getApplicationContext())
					&& !getIntent().hasExtra(EXTRA_NO_NEWS)
					&& !IO_Util.hasNews(this)
					&& !Config.offline)
				{	// get news
					new NetworkUtility((byte) 11).setDialog(PopupController.getProgressDialog(this)).execute();
				}
				else
				{	// send the user forward
					if(!Features.hasUserSelection())
					{
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
				break;
			case 9:
				// A null success is ignored, which stops the batch at this user. A missing config
				// or a false result of logOneTimeJob moves on to the next user, a true result
				// opens SendActivity with request 111, and a denial keeps the config and opens the
				// permission page.
				if(success != null)
				{
					SendConfig conf = IO_Util.getCheckListConfig((byte) 2, this);
					
					if(conf == null)
					{
						runBatchSendIteration();
					}
					else
					{
						if(success && !FlowController.logOneTimeJob(conf, conf.mode, (SendData) obj, DataSingleton.get().getCheckListItems((byte) 2), this))
						{
							runBatchSendIteration();
						}
						else if(success)
						{
							SendData data = (SendData) obj;
							
							Intent intent = new Intent(getApplicationContext(), SendActivity.class);
	
							intent.putExtra("sendMode", conf.mode);
							intent.putExtra("send_data", data);
							intent.putExtra("duration", conf.duration);
							
							startActivityForResult(intent, 111);
						}
						else
						{
							batchSend.setTag(conf); // pass information so when returning from login, when it was successful user can directly send list again
							WebViewActivity.loadURLforDeniedPermission(this, task, (SendData) obj);
						}
					}
				}
				break;

			case 11:
				// Shown news forwards the user from its OK button, so the forward here only runs
				// when no news was fetched.
				if(success != null && success)
				{	// show news
					showNews();
					break;
				}
				// send the user forward
				if(!Features.hasUserSelection())
				{
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			default:
				// Other requests forward to MainActivity only on failure or a null result, and
				// only when user selection is off.
				if(!Features.hasUserSelection() && (success == null || !success))
				{
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
		}
	}

	public void showNews()
	{
		String strNews = null;
		
		try
		{
			// A read error leaves strNews null, so no dialog appears and the forward from the OK
			// button never runs.
			strNews = FS_Utility.fileGetCache("news.html", this);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}

		if(strNews != null)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.news);
			b.setMessage(NetworkUtility.parseHTML(strNews));
			b.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					// finally send the user where he wants to go
					if(!Features.hasUserSelection())
					{
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(intent);
						finish();
					}
				}});
			AlertDialog dlg = b.create();
			dlg.show();
			((TextView) dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	@Override
	boolean _isDBDownloader()
	{
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// The form starts hidden when user types are supported, so the first radio choice shows
		// it.
		if(userForm.getVisibility() == View.GONE)
			userForm.setVisibility(View.VISIBLE);
		
		adjustUserForm(getUserTypeFromForm(group));
	}
	
	
	void adjustUserForm(User.Type type)
	{
		// Address, number, zip and city rows are shown for groups, places and plants, and for
		// humans only when client management is active.
		if((Modules.clientManagement.isActivated() && type == User.Type.HUMAN) || type == User.Type.GROUP || type == User.Type.PLACE || type == User.Type.PLANT)
		{
			tr_address.setVisibility(View.VISIBLE);
			tr_number.setVisibility(View.VISIBLE);
	    	tr_zip.setVisibility(View.VISIBLE);
	    	tr_city.setVisibility(View.VISIBLE);
		}
		else
		{
			tr_address.setVisibility(View.GONE);
			tr_number.setVisibility(View.GONE);
	    	tr_zip.setVisibility(View.GONE);
	    	tr_city.setVisibility(View.GONE);
		}
		
    	if(type == User.Type.PLACE || type == User.Type.PLANT)
    	{
    		tr_lat.setVisibility(View.VISIBLE);
    		tr_long.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		tr_lat.setVisibility(View.GONE);
    		tr_long.setVisibility(View.GONE);
    	}
    	
		// Each case sets the rows and labels its type needs; OBJECT users come only from the
		// test-object header and cannot be created here, so that case throws.
		switch(type)
		{
			case OBJECT:
				throw new UnsupportedOperationException("can't manually create objects");
			case PLACE:
			case PLANT:
				tr_lastname.setVisibility(View.GONE);
				tr_email.setVisibility(View.GONE);
		    	tr_birthplace.setVisibility(View.GONE);
		    	tr_timezone.setVisibility(View.GONE);
		    	tr_birthtime.setVisibility(View.GONE);
		    	TZone.setVisibility(View.GONE);
				tr_birthday.setVisibility(View.GONE);
				
				tv_firstname.setText(R.string.formName);
				tv_address.setText(R.string.formAddress);
				tv_zip.setText(R.string.formZip);
				tv_city.setText(R.string.formCity);
				tv_number.setText(R.string.formNumber);
				
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
			// Bees reuse the first name, last name and birthday fields as location name, colony
			// name and setup date.
			case BEES:
				tr_lastname.setVisibility(View.VISIBLE);
				tr_email.setVisibility(View.GONE);
		    	tr_birthplace.setVisibility(View.GONE);
		    	tr_timezone.setVisibility(View.GONE);
		    	tr_birthtime.setVisibility(View.GONE);
		    	TZone.setVisibility(View.GONE);
				
				tv_firstname.setText(R.string.location_name);
				tv_lastname.setText(R.string.colony_name);
				tv_birthday.setText(R.string.setup_date);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
			case GROUP:
				tr_lastname.setVisibility(View.GONE);
				tr_email.setVisibility(View.VISIBLE);
		    	tr_birthplace.setVisibility(View.GONE);
		    	tr_timezone.setVisibility(View.GONE);
		    	tr_birthtime.setVisibility(View.GONE);
		    	tr_birthday.setVisibility(View.GONE);
		    	TZone.setVisibility(View.GONE);
				
				tv_firstname.setText(R.string.formName);
				tv_email.setText(R.string.contactEmail);
				tv_address.setText(R.string.contactAddress);
				tv_zip.setText(R.string.contactZip);
				tv_city.setText(R.string.contactCity);
				tv_number.setText(R.string.contactHouse);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				break;
			case HUMAN:
				tr_lastname.setVisibility(View.VISIBLE);
				tr_email.setVisibility(View.VISIBLE);
		    	tr_birthplace.setVisibility(View.VISIBLE);
		    	tr_timezone.setVisibility(View.VISIBLE);
		    	tr_birthtime.setVisibility(View.VISIBLE);
		    	tr_birthday.setVisibility(View.VISIBLE);
		    	TZone.setVisibility(View.VISIBLE);
		    	
				tv_firstname.setText(R.string.formFirstName);
				tv_email.setText(R.string.formEmail);
				tv_address.setText(R.string.formAddress);
				tv_zip.setText(R.string.formZip);
				tv_city.setText(R.string.formCity);
				tv_number.setText(R.string.formNumber);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				break;
			case ANIMAL:
				tr_lastname.setVisibility(View.VISIBLE);
				tr_email.setVisibility(View.GONE);
		    	tr_birthplace.setVisibility(View.VISIBLE);
		    	tr_timezone.setVisibility(View.VISIBLE);
		    	tr_birthtime.setVisibility(View.VISIBLE);
		    	TZone.setVisibility(View.VISIBLE);
		    	tr_birthday.setVisibility(View.VISIBLE);
				
				tv_firstname.setText(R.string.formName);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				break;
			default:
				break;
				
		}
		
		// Description and contact name are filled in createUser only for groups, so they are only
		// shown for groups.
		if(type == User.Type.GROUP)
		{
			tr_description.setVisibility(View.VISIBLE);
			tr_contactName.setVisibility(View.VISIBLE);
		}
		else
		{
			tr_description.setVisibility(View.GONE);
			tr_contactName.setVisibility(View.GONE);
		}

		// Radius is read in createUser only for places and plants, so the row is only shown for
		// them.
		if(type == User.Type.PLANT || type == User.Type.PLACE)
		{
			tr_radius.setVisibility(View.VISIBLE);
		}
		else
			tr_radius.setVisibility(View.GONE);
	}
}
