/*
 * Hosts an in-app browser that picks a page from an integer task extra, loads it in a WebView and
 * reports back to the launching screen when the page closes. onAttachedToWindow maps the task to a
 * service, local asset or passed-in URL, or shows a registration dialog instead when no contact
 * email is set. Web file pickers are routed through startActivityForResult, and the pending
 * WebView callbacks are kept in fields until onActivityResult answers them. A JavaScript window
 * close finishes the activity after setting static flags or a result code that depend on the same
 * task extra.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.WebViewConfig;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.WebClient;

/**
 * A Browser Activity.
 *
 */
public class WebViewActivity extends AbstractActivity implements DialogInterface.OnClickListener
{
	public static final String EXTRA_CONFIG = "config";
	public static final String EXTRA_URL = "URL";
	/**
	 * Read with getInt, so a missing key gives 0, which matches no case and leaves the URL empty
	 * so nothing is loaded.
	 */
	public static final String EXTRA_TASK = "task";
	public static final String EXTRA_TEST_ID = "ID";
	
	/**
	 * These two small task values share one switch with the R.id button ids. They select a URL
	 * taken from the intent or from a WebViewConfig.
	 */
	public static final int LOAD_URL_FROM_INTENT = 1;
	public static final int LOAD_URL_FROM_CONFIG = 2;
	
	/**
	 * Kept distinct from FILECHOOSER_RESULTCODE so onActivityResult can tell the multi-file
	 * callback from the single-Uri one.
	 */
	public final static int REQUEST_SELECT_FILE = 100;
	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0). It is returned only when a page opened
	 * with LOAD_URL_FROM_INTENT closes itself.
	 */
	public static final byte RESULT_CHECK_PERM_AGAIN = 2;
	
	private final static int FILECHOOSER_RESULTCODE = 1;
	
    /**
     * Holds the pending multi-file callback between onShowFileChooser and onActivityResult. It is
     * nulled once answered.
     */
    public ValueCallback<Uri[]> uploadMessage;
	/**
	 * Single-Uri callback used by the openFileChooser overloads, answered under
	 * FILECHOOSER_RESULTCODE.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview);
	}

	/**
	 * Returning false means no options menu is displayed for this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		//nothing to inflate
		return false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onAttachedToWindow()
	{
		// Runs after onCreate has set the layout, so findViewById below can find tv_web. The
		// activity must be started with extras, since getExtras() is dereferenced directly.
		super.onAttachedToWindow();
		
		String URL = "";

		final int task = getIntent().getExtras().getInt(EXTRA_TASK);
		switch (task)
		{
			case R.id.btn_changeAccount:
			case R.id.btn_selftest:
			case R.id.btn_send:
			case R.id.btn_sendCheckList:
			case R.id.btn_lightTest:
			case R.id.btn_orgonTest:
			case R.id.btn_musicTest:
			case R.id.btn_user_export:
			case R.id.cb_doBackup:
			case R.id.rb_diode:
			case R.id.cb_second_pic:
			{
				// Example: for btn_send, getModuleIndex returns 1, so the query ends with "&id=1".
				// Tasks it does not map end with "&id=-1".
				URL = Const.getServiceURL() + "/modules/"
						+ "?api=" + 3 
						+ "&appkey=" + "YOUR_APP_KEY"
						+ "&sid=" + DataSingleton.get().SID
						+ "&lang=" + Config.getLang()
						+ "&id=" + getModuleIndex();
				
				DebugUtility.log(URL);
				
				break;
			}
			case R.id.btn_hints:
			{
				URL = Const.getServiceURL() + "?api=" + 3
						+ "&mode=getItemHTML&sid=" + DataSingleton.get().SID
						+ "&appkey=" + "YOUR_APP_KEY"
						+ "&item_id=8071";
				
				break;
			}
			case R.id.btn_causes:
			{
				URL = Const.getServiceURL() + "?api=" + 3
						+ "&mode=getItemHTML&sid=" + DataSingleton.get().SID
						+ "&appkey=" + "YOUR_APP_KEY"
						+ "&item_id=8070";
				
				break;
			}
			case R.id.btn_buyDBs:
			case R.id.action_buy_dbs:
			{
				// Without a contact email a dialog is shown and URL stays empty, so the load block
				// below is skipped.
				if (Config.contactEmail.isEmpty())
				{
					showRegistrationPrompt();
				}
				else
				{
					URL = Const.getServiceURL() + "/databases/?appkey=" + "YOUR_APP_KEY"
							+ "&api=" + 3 
							+ "&sid=" + DataSingleton.get().SID
							+ "&lang=" + Config.getLang();
				}
				
				break;
			}	
			case R.id.action_explanation:
			case R.id.btn_read_info:
			case R.id.btn_explanation:
			{
				URL = "file:///android_asset/www/" + getString(R.string.fileInfo);
				
				break;
			}
			case R.id.action_haftung:
			case R.id.btn_haftung:
			case R.id.btn_read_haftung:
			{
				URL = "file:///android_asset/www/" + getString(R.string.fileHaftung);
				
				break;
			}
			case R.id.action_imprint:
			case R.id.btn_imprint:
			{
				URL = "file:///android_asset/www/" + getString(R.string.fileImprint);
				
				break;
			}
			case R.id.action_privacy:
			case R.id.btn_read_privacy:
			{
				URL = Const.getServiceURL() + "/gdpr/";
				
				break;
			}
			case R.id.btn_read_dsgvo:
			{
				URL = "https://dejure.org/gesetze/DSGVO/13.html";
				
				break;
			}
			case R.id.btn_buyResult:
			{
				URL = Const.getServiceURL() + "/buyResult/" + "?api=" + 3 
						+ "&testID=" + getIntent().getLongExtra(EXTRA_TEST_ID, 0)
						+ "&sid=" + DataSingleton.get().SID
						+ "&appkey=" + "YOUR_APP_KEY";
				
				break;
			}
			case LOAD_URL_FROM_INTENT:
			{
				if (Config.contactEmail.isEmpty())
				{
					showRegistrationPrompt();
				}
				else
				{
					// Can be null if the extra was absent, which is reported below rather than
					// loaded.
					URL = getIntent().getExtras().getString(EXTRA_URL);
				}
				break;
			}
			case LOAD_URL_FROM_CONFIG:
			{
				// The extra must hold a WebViewConfig or this cast throws.
				final WebViewConfig conf = (WebViewConfig) getIntent().getExtras().get(EXTRA_CONFIG);
				URL = conf.url;
				
				break;
			}
			default:
			{
				DebugUtility.logError("invalid task ID: " + getIntent().getExtras().getInt(EXTRA_TASK));
				break;
			}
		}
		
		DebugUtility.log("URL", URL);
		
		// An empty URL (dialog shown or unknown task) is silently ignored. Only null is logged as
		// an exception.
		if (URL == null)
		{
			DebugUtility.logException(Thread.currentThread(), new RuntimeException("URL is NULL for " +
					"WebViewActivity with task " + task));
		}
		else if (!URL.isEmpty())
		{
			WebView web = (WebView) findViewById(R.id.tv_web);
			
			final WebChromeClient wcc = new WebChromeClient()
			{
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean onShowFileChooser(WebView mWebView,
                        ValueCallback<Uri[]> filePathCallback,
                        FileChooserParams fileChooserParams)
				{
					boolean returnValue = true;
					
					// WebView expects every callback to be answered, so an earlier pending one is
					// completed with null before being replaced.
					if (uploadMessage != null) 
					{
						uploadMessage.onReceiveValue(null);
						uploadMessage = null;
					}

					uploadMessage = filePathCallback;

					Intent intent = fileChooserParams.createIntent();
					
					try
					{
					    startActivityForResult(intent, REQUEST_SELECT_FILE);
					}
					catch (ActivityNotFoundException e)
					{
					    // Returning false with the field cleared tells WebView this callback will
					    // not be invoked.
					    uploadMessage = null;
					    Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
					    DebugUtility.logException(e);
					    
					    returnValue = false;
					}
					
					return returnValue;
				}
				
				// These overloads store the single-Uri callback and open an image-only chooser.
				// The answer comes back in onActivityResult.
				@Override
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
				{
					mUploadMessage = uploadMsg;
					
					Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
					mIntent.addCategory(Intent.CATEGORY_OPENABLE);
					mIntent.setType("image/*");
					
					startActivityForResult(Intent.createChooser(mIntent, "File Browser"), FILECHOOSER_RESULTCODE);
				}

				protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
				{
					mUploadMessage = uploadMsg;
					Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
					mIntent.addCategory(Intent.CATEGORY_OPENABLE);
					mIntent.setType("image/*");
					WebViewActivity.this.startActivityForResult(Intent.createChooser(mIntent, "File Browser"), FILECHOOSER_RESULTCODE);
				}

				protected void openFileChooser(ValueCallback<Uri> uploadMsg)
				{
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
				}
				
				// Called when page script closes the window. Each branch records a follow-up for
				// other screens, then the activity always finishes.
				@Override
				public void onCloseWindow(WebView window)
				{
					super.onCloseWindow(window);
					
					DebugUtility.log("JS", "window closed");
					
					int task = getIntent().getExtras().getInt(EXTRA_TASK);
					if (task == LOAD_URL_FROM_INTENT)
					{
						Const.forceSend = true;
						
						setResult(RESULT_CHECK_PERM_AGAIN, getIntent());
					}
					else if ((task == R.id.btn_buyDBs) || (task == R.id.action_buy_dbs))
					{
						Const.dbListChanged = true;
					}
					else if (task == LOAD_URL_FROM_CONFIG)
					{
						// RESULT_OK is reported only if the file was deleted. Otherwise the
						// default result stays in place.
						boolean deleted = FS_Utility.deleteFile("webview", getApplicationContext());
						
						if (deleted)
						{
							setResult(RESULT_OK, getIntent());
						}
					}
					
					finish();
				}
			};
			
			web.setWebChromeClient(wcc);
			web.setWebViewClient(new WebClient());
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setLoadsImagesAutomatically(true);
			web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			// Local asset pages always load. A remote page needs a network and offline mode off.
			// Example: with Config.offline true, a remote URL shows the offline page even when
			// online; with offline false and no network, the no-internet page is shown.
			if (URL.startsWith("file:///") || (NetworkUtility.isOnline(getApplicationContext())
					&& !Config.offline))
			{
				web.loadUrl(URL);
			}
			else if (Config.offline)
			{
				web.loadUrl("file:///android_asset/www/" + getString(R.string.fileOffline));
			}
			else
			{
				web.loadUrl("file:///android_asset/www/" + getString(R.string.fileNoInternet));
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back is reported as a cancel, carrying the original intent so the caller can read its
		// extras.
		setResult(RESULT_CANCELED, getIntent());
		
		finish();
	}
	
	/**
	 * Maps the task to the module id sent as "&id=". Unmapped tasks give -1, and btn_user_export
	 * gives -1 unless App.APP_MODE is 19 (13) or 20 (14).
	 */
	private byte getModuleIndex()
	{
		byte value = -1;
		
		switch (getIntent().getExtras().getInt(EXTRA_TASK))
		{
			case R.id.btn_selftest:
			{
				value = 0;
				
				break;
			}
			case R.id.btn_send:
			{
				value = 1;
				
				break;
			}
			case R.id.btn_changeAccount:
			{
				value = 2;
				
				break;
			}
			case R.id.cb_doBackup:
			{
				value = 3;
				
				break;
			}
			case R.id.btn_lightTest:
			{
				value = 4;
				
				break;
			}
			case R.id.btn_orgonTest:
			{
				value = 5;
				
				break;
			}
			case R.id.rb_diode:
			{
				value = 7;
				
				break;
			}
			case R.id.btn_sendCheckList:
			{
				value = 8;
				
				break;
			}
			case R.id.cb_second_pic:
			{
				value = 9;
				
				break;
			}
			case R.id.btn_musicTest:
			{
				value = 12;
				
				break;
			}
			case R.id.btn_user_export:
			{
				switch (App.APP_MODE)
				{
					case 19:
					{
						value = 13;
						
						break;
					}
					case 20:
					{
						value = 14;
						
						break;
					}
				}
				
				break;
			}
			default:
			{
				break;
			}
		}
		
		return value;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{		
		if (requestCode == REQUEST_SELECT_FILE)
		{
			if (uploadMessage != null)
			{
				// parseResult turns a cancelled or empty pick into null, which still completes the
				// callback.
				uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				uploadMessage = null;
			}
		}
		else if (requestCode == FILECHOOSER_RESULTCODE)
		{
			if (null == mUploadMessage) return;
			
			// A cancel or missing data intent yields null, so the page's upload request is closed
			// without a file.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
		else
		{		
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Hides the settings entry while no contact email is registered.
		if (Config.contactEmail.isEmpty())
		{
			menu.findItem(R.id.action_settings_menu).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Every button routes to onClick, which finishes this activity, so the page requested earlier
	 * is never loaded.
	 */
	private void showRegistrationPrompt()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.hint_title);
		dialog.setMessage(R.string.not_registered);
		
		dialog.setPositiveButton(R.string.new_account, this);
		dialog.setNeutralButton(R.string.existing_account, this);
		dialog.setNegativeButton(R.string.cancel, this);
		
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Neutral opens account switching, positive opens LoginActivity with mode 1, and cancel
		// only closes. All paths then dismiss the dialog and finish.
		switch (which)
		{
			case DialogInterface.BUTTON_NEUTRAL:
			{
				startActivity(new Intent(getApplicationContext(), SwitchAccountActivity.class));
				
				break;
			}
			case DialogInterface.BUTTON_POSITIVE:
			{
				dialog.dismiss();
				
				Intent regIntent = new Intent(getApplicationContext(), LoginActivity.class);
				regIntent.putExtra("mode", (byte) 1);
				startActivity(regIntent);
				
				finish();
				
				break;
			}
			default:
			{
				// do nothing
			}
		}
		
		dialog.dismiss();
		finish();
	}
	
	public static void loadURLforDeniedPermission(Activity activity, byte task, SendData data)
	{
		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_TASK, WebViewActivity.LOAD_URL_FROM_INTENT);
		intent.putExtra(WebViewActivity.EXTRA_URL, data.URLforDeniedPermission);
		
		// Clears the URL so it is used by one launch only.
		data.URLforDeniedPermission = null;
		
		// The task becomes the request code, so the caller's onActivityResult receives
		// RESULT_CHECK_PERM_AGAIN if the page closed itself, or RESULT_CANCELED on back.
		activity.startActivityForResult(intent, task);
	}
}
