/*
 * Static helpers that move the app between activities by building intents, show alerts and
 * dialogs, and turn test output into Result arrays. Several methods return Runnables that the
 * caller runs later, and some actions start NetworkUtility tasks behind a progress dialog instead
 * of an activity. The two test evaluators validate results, write them into the passed test log
 * and fill the result subhead of the TestActivity. Shared state lives in DataSingleton
 * (checklists, credits, test ID, current user) and Config (offline flag, search engine, language).
 * The static currentActivity must hold the current activity before languageSelectedListener
 * receives a selection.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.CheckListActivity;
import com.belrinex.BioRes.activity.PlaybackActivity;
import com.belrinex.BioRes.activity.ResultDetailsActivity;
import com.belrinex.BioRes.activity.SelectDBsActivity;
import com.belrinex.BioRes.activity.SelectEntriesActivity;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ReSendSpecs;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.TestType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds some static methods that control the program flow in several activities;
 * mostly some intent translations, but also some match display methods etc.
 *
 */
public class FlowController
{
    /**
     * Activity used by languageSelectedListener to save the config, switch the locale and show
     * toasts, because the shared static listener has no activity of its own. It must be set to the
     * activity that hosts the spinner, otherwise setLocale is called on null.
     */
    public static BaseActivity currentActivity = null;

    public static void finishAlert(BaseActivity ctx, int stringID)
    {
    	finishAlert(ctx, ctx.getString(stringID));
    }

    public static void finishAlert(final BaseActivity ctx, final String text)
    {
    	// Posting to the UI thread lets background callers, such as network callbacks, use this
    	// method. The dialog cannot be cancelled, and the OK button has no listener, so it only
    	// dismisses the dialog.
    	ctx.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				new AlertDialog.Builder(ctx).setNeutralButton(R.string.OK, null).setTitle(R.string.attention).setMessage(text)
						.setCancelable(false).show();
			}
        });
    }

    public static void showResultDetails(BaseActivity act, Result result)
    {
    	// The Result travels inside the intent extra "result", which ResultDetailsActivity reads
    	// back.
    	Intent intent = new Intent(act.getApplicationContext(), ResultDetailsActivity.class);
        intent.putExtra("result", result);
        act.startActivity(intent);
    }

    public static void loadResultDetails(AJAX_Activity act, Result result)
    {
    	// Rather than opening a screen directly, this starts a NetworkUtility task under a
    	// progress dialog, passing the database ID and item ID as decimal strings.
    	new NetworkUtility((byte) 10).setDialog(PopupController.getProgressDialog(act))
    			.execute("" + result.getDbID(), "" + result.getItemID());
    }

    public static Runnable getOnSendExplanationAfterMusicTest(final AJAX_Activity ctx, final int baseSoundID,
    		final Result results[], final long testID)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // While offline the Runnable only shows a toast. Otherwise the results go to the
                // task as input data, and the base sound ID and test ID are passed as string
                // parameters.
                if(Config.offline)
        			Toast.makeText(ctx, R.string.not_when_offline, Toast.LENGTH_LONG).show();
        		else
				new NetworkUtility((byte) 24)
						.setDialog(PopupController.getProgressDialog(ctx))
						.setInputData(results)
						.execute("" + baseSoundID, "" + testID);
            }
        };
    }

    public static Runnable getOnSendExplanation(final BaseActivity ctx, final Result[] results)
    {
    	// A checklist index of -1 means no checklist is chosen yet, so the returned Runnable asks
    	// the user to pick one.
    	return getOnSendExplanation(ctx, results, (byte) -1);
    }

    public static Runnable getOnSendExplanation(final BaseActivity ctx, final Result results[], final byte checkListIndex)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // When test results are hidden, a TestActivity skips the checklist entirely and
                // opens SendConfigActivity. It does so only if IO_Util.checkCredits passes for the
                // selected databases; otherwise an alert reports that there are not enough
                // credits.
                if(!Features.showTestResults(ctx) && ctx instanceof TestActivity)
                {
                	if (IO_Util.checkCredits(DataSingleton.get().getDBs()))
                    {
                        Intent intent = new Intent(ctx.getApplicationContext(), SendConfigActivity.class);
                        intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
                        ctx.startActivity(intent);
                    }
                    else new AlertDialog.Builder(ctx).setTitle(R.string.attention).setMessage(R.string.not_enough_credits)
                            .setNeutralButton(R.string.OK, null).show();
                }
                else
                {
                	// A SelectEntriesActivity in music mode goes straight to the send
                	// configuration. The return stops it from also reaching the checklist steps
                	// below.
                	if((ctx instanceof SelectEntriesActivity) && ((SelectEntriesActivity) ctx).isMusicMode())
                	{
	                    Intent intent = new Intent(ctx.getApplicationContext(), SendConfigActivity.class);
	                    intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
	                    ctx.startActivity(intent);
	                    return;
                	}

                	// hook into the chosing of a checklist (only required if not already set):
                	if(checkListIndex > -1) openCheckList(checkListIndex, results, ctx);
                	else PopupController.showCheckListsDialog(ctx, new OnCheckListSelectedListener()
                    {
						@Override
						public void onListSelected(byte listID)
						{
							// The listID chosen in the dialog replaces the missing index, so both
							// paths end in openCheckList with the same results.
							FlowController.openCheckList(listID, results, ctx);
						}
					});
                }
            }
        };
    }

    /**
	 * Starts a new activity to configure the sending process with a given checklist
	 * 
	 * @param index the checklist index of the desired checklist
	 * @param results entries to add to the checklist first, or null
	 * @param ctx the activity to start the config activity from
	 */
	static void openCheckList(byte index, Result[] results, Context ctx)
	{
		// The results are added before CheckListActivity starts, so the activity sees them when it
		// loads the list at this index.
		if(results != null) DataSingleton.get().addToCheckList(index, results);
		Intent sendIntent = new Intent(ctx.getApplicationContext(), CheckListActivity.class);
    	sendIntent.putExtra("index", index);
    	ctx.startActivity(sendIntent);
	}

    public static Runnable getOnSendRules(final BaseActivity ctx)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The Runnable opens database selection, with no extras.
                ctx.startActivity(new Intent(ctx.getApplicationContext(), SelectDBsActivity.class));
            }
        };
    }

    public static Runnable getOnTestRules(final BaseActivity ctx, final TestType type)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The TestType goes in the "test_type" extra, which TestActivity reads to choose
                // the test.
                Intent testIntent = new Intent(ctx.getApplicationContext(), TestActivity.class);
                testIntent.putExtra("test_type", type);
                ctx.startActivity(testIntent);
            }
        };
    }

    public static void launchWebSearch(final String query, BaseActivity ctx)
    {
    	// Every " - " becomes a single space, so "Apple - Malus" is searched as "Apple Malus".
    	// When Config.useCustomSearchEngine is set, the query goes into Config.customSearchEngine
    	// as its %s placeholder.
    	String processedQuery = query.replace(" - ", " ");
    	if(Config.useCustomSearchEngine)
    		launchWebSearch(Config.customSearchEngine, processedQuery, ctx);
    	else
    	{
	        // FLAG_ACTIVITY_NEW_TASK runs the search app in its own task. If no app handles
	        // ACTION_WEB_SEARCH, the fallback search URL is opened in a browser.
	        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
	        intent.putExtra(SearchManager.QUERY, processedQuery);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        try
	        {
	            ctx.startActivity(intent);
	        }
	        catch(ActivityNotFoundException e)
	        {
	            launchWebSearch("https://www.google.com/search?q=%s", processedQuery, ctx);
	        }
    	}
    }

    private static void launchWebSearch(final String hostURL, final String query, BaseActivity ctx)
    {
        try
        {
            // The query is URL-encoded before it is put into the template. With the fallback
            // template, "a b" becomes "a+b" and the URI becomes ...search?q=a+b.
            String escapedQuery = URLEncoder.encode(query, "UTF-8");
            Uri uri = Uri.parse(String.format(hostURL, escapedQuery));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(intent);
        }
        catch(UnsupportedEncodingException e) {} // UTF-8 is always supported
        catch (ActivityNotFoundException e)
		{
			// When no app can view the URI, the exception is logged and the user sees a generic
			// error toast. Nothing is thrown to the caller.
			e.printStackTrace();
			DebugUtility.logException(e);
			Toast.makeText(ctx, R.string.error, Toast.LENGTH_LONG).show();
		}
    }

    /** Launches the playback activity with the given data */
    public static void launchPlayback(Bundle resultData, float duration, boolean disableRays, BaseActivity ctx)
    {
        Intent intent = new Intent(ctx.getApplicationContext(), PlaybackActivity.class);
        // The disableRays extra is only added when true, so the receiver must treat a missing
        // extra as false.
        if(disableRays) intent.putExtra("disableRays", disableRays);
        // The duration is multiplied by 60 and rounded up to an int, so 1.5 becomes 90 and 0.01
        // becomes 1.
        intent.putExtra("duration", (int) Math.ceil(60 * duration));
        // The file name and length are taken from resultData, so the bundle must contain "file"
        // and "length".
        intent.putExtra("file", resultData.getString("file"));
        intent.putExtra("length", resultData.getInt("length"));
        ctx.startActivity(intent);
    }

    public static void triggerResend(BaseActivity act, short position)
    {
        // The resend is tied to the current user's ID and the given position.
        // DataSingleton.currentUser must be set before this is called.
        final ReSendSpecs specs = new ReSendSpecs(DataSingleton.get().currentUser.getID(), position);
        Intent sendIntent = new Intent(act.getApplicationContext(), SendActivity.class);
        sendIntent.putExtra("reSendSpecs", specs);
        // Request code 110 identifies this send when the caller's onActivityResult receives the
        // result.
        act.startActivityForResult(sendIntent, 110);
    }

    /** inflates a cancelDeleteNext layout with bindings to the given listener */
    public static View inflateCancelDeleteNext(BaseActivity ctx, View.OnClickListener listener, String creditsText)
    {
    	// One listener serves the confirm, delete and cancel buttons, so it has to tell them apart
    	// by view ID.
    	View footer = View.inflate(ctx, R.layout.buttons_next_cancel, null);

        footer.findViewById(R.id.btn_DBs_selected).setOnClickListener(listener);

        // The extra checkbox in this layout is hidden and the delete button is shown, which makes
        // the shared footer a cancel/delete/next bar.
        footer.findViewById(R.id.cb_extra).setVisibility(View.GONE);

        Button deleteBtn = (Button) footer.findViewById(R.id.btn_delete);
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setOnClickListener(listener);

        // The credits text only appears when the send module uses credits. Otherwise the view
        // keeps its layout visibility and creditsText is ignored.
        if(Modules.send.useCredits())
        {
            TextView tv_credits = (TextView) footer.findViewById(R.id.tv_credits_send);
            tv_credits.setVisibility(View.VISIBLE);
            tv_credits.setText(creditsText);
        }

    	Button cancelButton = (Button) footer.findViewById(R.id.btn_cancel);
    	cancelButton.setOnClickListener(listener);
    	// The cancel button keeps its ID for the listener but is relabelled "back".
    	cancelButton.setText(R.string.back);

        return footer;
    }

    public static void showBaseFiles(BaseActivity ctx, Result[] entries)
    {
        // SelectEntriesActivity is opened in mode "BS" with the entries. Request code 107 marks
        // its result for the caller.
        Intent intent = new Intent(ctx.getApplicationContext(), SelectEntriesActivity.class);
        intent.putExtra("mode", "BS");
        intent.putExtra("results", entries);
        ctx.startActivityForResult(intent, 107);
    }

	public static boolean evaluateOfflineTest(JSONObject testLog, TestActivity act, Result[] results)
	{
		// The regex group accepts a whole number from 0 to 255 without leading zeros.
		String v0_to_255 = "(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])";

		// With an empty array the user gets a popup leading back to the main menu, and the method
		// returns false.
		if (results.length == 0)
			PopupController.showBackToMainMenuPopup(act, act.getString(R.string.error_no_results));
		else
		{
			DebugUtility.log("results", "" + results.length);
			// For LIGHT tests, the first result's title must match "a,b;r,g,b". Here a is 0 to
			// 65999, b is 10 to 100 and r, g and b are 0 to 255. For example "1200,50;255,0,128"
			// passes, while "1200,5;255,0,128" fails because b has one digit. A failing title
			// shows the flawed-results dialog, whose OK button returns to the main screen.
			if (act.getTestType() == TestType.LIGHT
					&& !results[0].getTitle().matches("^(0|[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-5][0-9]{3}),(100|[1-9][0-9]);"
							+ ("(" + v0_to_255 + ",){2}") + v0_to_255))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setNeutralButton(R.string.OK, act.backToMainScreenListener);
				builder.setMessage(R.string.flawed_results);
				builder.show();
                return false;
			}

			JSONArray resultsJSON = new JSONArray();
			try
			{
				// Results are logged under "res" only when logging is enabled and the test is not
				// special, or when it is a PARAMS test. A JSONException here is only printed, and
				// the method still returns true.
				if (Features.logTestResults() && (!act.isSpecialTest() || act.getTestType() == TestType.PARAMS))
				{
					for (int i = 0; i < results.length; i++)
						resultsJSON.put(results[i].toLogResult().toJSON());
					testLog.put("res", resultsJSON);
				}
			}
			catch (JSONException e) { e.printStackTrace(); }

			// For every test type except QUICK, the subhead gets the standard text and is hidden
			// if that text is blank. A layout without the subhead view is skipped.
			if(Features.showTestResults(act) && act.getTestType() != TestType.QUICK)
			{
				TextView tv = (TextView) act.findViewById(R.id.tv_resultSubhead);
				if(tv != null)
				{
					tv.setText(DataSingleton.get().subHeadTestStd);
					if(tv.getText().toString().trim().isEmpty())
						tv.setVisibility(View.GONE);
				}
			}

            return true;
		}
        return false;
	}

	public static Result[] evaluateOnlineTest(JSONObject testLog, TestActivity act, String response, String dbIDs)
	{
		Result[] results;
		JSONObject data;
		String error;
		if (!response.isEmpty())
			try
			{
				// The response must be a JSON object. A null or missing "data" means a server
				// error, and its error_msg is shown. An empty message, or the literal text "null",
				// is replaced by the general error string.
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.isNull("data"))
				{
					DebugUtility.logError("Server-Fehler:" + jsonObject.getInt("error_no") + "\nFehlertext: " + jsonObject.getString("error_msg"));
					error = jsonObject.getString("error_msg");
					if (error.isEmpty() || error.equalsIgnoreCase("null"))
						error = act.getString(R.string.error_general);
					PopupController.showBackToMainMenuPopup(act, error);
					return null;
				}
				data = jsonObject.getJSONObject("data");

				// The casts to short wrap values above 32767. A server value of 40000 would be
				// stored as -25536.
				DataSingleton.get().userCredits = (short) data.getInt("avail_credits");
                String result_comment = data.optString("result_comment");
				JSONArray entries = data.optJSONArray("results");

                if(Features.showStepActivity() && !act.isSpecialTest())
                {
					// For tests that are not special, a non-empty test_msg is parsed as HTML and
					// appended as a footer under the results list. Web links, email addresses and
					// phone numbers in it are made clickable.
					String html = data.optString("test_msg");
					if(Features.showTestResults(act) && !html.isEmpty())
					{
						ListView lv = (ListView) act.findViewById(R.id.lv_results);
						if(lv != null)
						{
							TextView footer = new TextView(act);
							footer.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
							footer.setText(NetworkUtility.parseHTML(html));
							footer.setTextColor(DataUtility.getColor(R.color.blue_dark, act));
							footer.setMovementMethod(LinkMovementMethod.getInstance());
							lv.addFooterView(footer);
						}
					}
                }

				try
				{
					// A missing or empty "results" array counts as no results. It shows the
					// back-to-menu popup and returns null.
					if (entries == null || entries.length() == 0)
					{
						PopupController.showBackToMainMenuPopup(act, act.getString(R.string.error_no_results));
						return null;
					}
					DebugUtility.log("results", "" + entries.length());
					String[] trigger;

					if (act.getTestType() != TestType.QUICK)
					{
						// Every test type except QUICK needs a test_id. It is stored in
						// DataSingleton and in the log, and a missing value throws JSONException
						// and ends in the flawed-results popup.
						DataSingleton.get().testID = data.getLong("test_id");
						testLog.put("ID", DataSingleton.get().testID);
					}

					results = new Result[entries.length()];
					JSONArray resultsJSON = new JSONArray();
					for (int i = 0; i < entries.length(); i++)
					{
						JSONObject match = entries.getJSONObject(i);
                        byte[] image = null;
						// A missing image leaves image null. An image that cannot be decoded also
						// leaves it null and shows a toast with a 1-based index, so entry i = 2 is
						// reported as 3.
						if (!match.isNull("img"))
							try { image = Base64.decode(match.getString("img"), Base64.DEFAULT); }
							catch (IllegalArgumentException iae)
							{
                                DebugUtility.logError("Bild Fehler bei index:" + i + "; " + iae.getMessage());
                                error = act.getString(R.string.flawed_pic_at) + " " + (i + 1) + act.getString(R.string.entry);
								Toast.makeText(act.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
								DebugUtility.logException(iae);
							}
						
						// QUICK test results additionally carry the trigger values:
						if (act.getTestType() == TestType.QUICK)
						{
							// The "trigger" string is split at commas, and its first two values
							// become bytes. Fewer than two values throws
							// ArrayIndexOutOfBoundsException, which none of the surrounding
							// catches handles. The byte cast wraps, so "200" becomes -56.
							trigger = match.getString("trigger").split(",");
							results[i] = new Result(match.getInt("db_id"),
									match.getInt("item_id"),
									match.getString("title"),
									match.optString("subtitle"),
									match.getString("text"),
									match.optString("group"),
									match.getString("url"),
									match.getString("source"),
									match.getString("description").replaceAll("\\\\n", System.getProperty("line.separator")),
									match.getString("send").equals("1"),
									match.getString("potenz").equals("1"),
									match.isNull("percent") ? null : Float.valueOf(match.getString("percent")),
									match.isNull("intensity") ? null : match.getInt("intensity"),
									match.optString("subtest_id"),
									match.optString("subtest_text"),
									(byte) Integer.parseInt(trigger[0]),
									(byte) Integer.parseInt(trigger[1]),
									image,
									new Date());
						}
						else
							results[i] = new Result(match.getInt("db_id"),
									match.getInt("item_id"),
									match.getString("title"),
									match.optString("subtitle"),
									match.getString("text"),
									match.optString("group"),
									match.getString("url"),
									match.getString("source"),
									match.getString("description").replaceAll("\\\\n", System.getProperty("line.separator")),
									match.getString("send").equals("1"),
									match.getString("potenz").equals("1"),
									match.optString("potency"),
									match.isNull("percent") ? null : Float.valueOf(match.getString("percent")),
									match.isNull("intensity") ? null : match.getInt("intensity"),
									match.optString("subtest_id"),
									match.optString("subtest_text"),
                                    image,
									new Date());

						// Each Result is also collected in log form, and the array is put into the
						// test log further down.
						resultsJSON.put(results[i].toLogResult().toJSON());
					}
					
					// save scale information:
					if (!dbIDs.contains(","))
					{
						JSONObject scale = data.optJSONObject("scale_info");
						if (scale != null)
						{
							int max = scale.getInt("max");
							int avg = scale.getInt("avg");
							int min = scale.getInt("min");
							int db_id = scale.getInt("db_id");

							try
							{
								FS_Utility.filePutContent(IO_Util.processScaleInfo(db_id, act.getFirstFotoCamIndex(), min, avg, max, IO_Util.getCameraCount(act)).toString(), "testvalues", act);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								DebugUtility.logException(e);
							}
						}
					}

					String v0_to_255 = "(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
					// This is the same LIGHT title check as in evaluateOfflineTest, run after all
					// results are built. On failure it returns null instead of false.
					if (act.getTestType() == TestType.LIGHT
							&& !results[0].getTitle().matches("^(0|[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-5][0-9]{3}),(100|[1-9][0-9]);"
									+ ("(" + v0_to_255 + ",){2}") + v0_to_255))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						builder.setNeutralButton(R.string.OK, act.backToMainScreenListener).setMessage(R.string.flawed_results)
								.show();
						return null;
					}

					// Unlike the offline path, PARAMS tests are logged here even when
					// logTestResults() is off.
					if (Features.logTestResults() && !act.isSpecialTest())
						testLog.put("res", resultsJSON);
					else if (act.getTestType() == TestType.PARAMS)
						testLog.put("res", resultsJSON);

					if (Features.showTestResults(act) && act.getTestType() != TestType.QUICK)
					{
						TextView tv = (TextView) act.findViewById(R.id.tv_resultSubhead);
						// optString yields "" when result_comment is absent. The text then ends in
						// a bare newline, which trim() reduces to empty so the view is hidden. As
						// in evaluateOfflineTest, a layout without the subhead view is skipped.
						if(tv != null)
						{
							tv.setText(DataSingleton.get().subHeadTestStd + "\n" + result_comment);
							if(tv.getText().toString().trim().isEmpty())
								tv.setVisibility(View.GONE);
						}
					}
				}
				catch (JSONException e)
				{
					// Any JSON error inside the entry processing, or while parsing the response,
					// ends in the same flawed-results popup and returns null.
					e.printStackTrace();
					DebugUtility.logException(e);
					PopupController.showBackToMainMenuPopup(act, act.getString(R.string.flawed_results));
					return null;
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DebugUtility.logException(e);
				PopupController.showBackToMainMenuPopup(act, act.getString(R.string.flawed_results));
				return null;
			}
        else
        {
			// An empty response body goes straight to the flawed-server-response popup.
			error = act.getString(R.string.error_flawed_server_response);
			PopupController.showBackToMainMenuPopup(act, error);
			return null;
		}
        return results;
	}

	/**
	 * isIgnoringBatteryOptimizations needs API level M, so callers must check the SDK version
	 * before calling. The method returns true only when a settings screen was started. If no
	 * activity handles the intent, ActivityNotFoundException reaches the caller.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public static boolean openBatteryScreenIfRequired(Context context) throws ActivityNotFoundException
	{
		Intent intent = new Intent();
	    String packageName = context.getPackageName();
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    if (!pm.isIgnoringBatteryOptimizations(packageName))
	    {
	        // For APP_MODE 20 or 16 the system dialog that asks to exempt this package is opened
	        // directly. In every other mode the general battery optimization list is opened.
	        if(App.APP_MODE == 20 || App.APP_MODE == 16)
	        {
	            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	            intent.setData(Uri.parse("package:" + packageName));
	        }
	        else
	        {
	            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	        }

	        context.startActivity(intent);
	        return true;
	    }
	    else DebugUtility.log("battery not optimized");
	    return false;
	}

    public static void startCalibration(final BaseActivity parent)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        // The yes and no labels are upper-cased in the default locale. Choosing no only closes the
        // dialog.
        builder.setPositiveButton(parent.getString(R.string.yes).toUpperCase(Locale.getDefault()), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final SendData data = new SendData();
                        final String dummy = "Das ist eine Kalibrierung. Es wird nicht gesendet.";
                        // The fixed German sentence is turned into send colors, and SendActivity
                        // runs them for 8 in CALIBRATE mode.
                        data.sendColors = DataUtility.textToColors(dummy, parent);

                        final Intent intent = new Intent(parent.getApplicationContext(), SendActivity.class);
                        intent.putExtra("duration", 8);
                        intent.putExtra("sendMode", SendMode.CALIBRATE);
                        intent.putExtra("send_data", data);
                        parent.startActivity(intent);
                    }
                }
        ).setNegativeButton(parent.getString(R.string.no).toUpperCase(Locale.getDefault()), null)
        .setMessage(R.string.calibration_notice).show();
    }

    public static void checkSendPermission(Result[] results, boolean isMono, BaseActivity context)
    {
        // The check runs as a NetworkUtility task under a progress dialog. isMono is passed as the
        // string "true" or "false".
        new NetworkUtility((byte) 9).setDialog(PopupController.getProgressDialog(context))
                .setInputData(results).execute("" + isMono);
    }

    /**
     * Logs an unscheduled send of results as a one-time job when Features.logUnscheduledJobs(), as
     * SendConfigActivity does, because SendActivity then sends the user's last job. False when the
     * send must not start: the job list is full or the job was not saved.
     */
    public static boolean logOneTimeJob(SendConfig conf, SendMode mode, SendData data, Result[] results, BaseActivity ctx)
    {
        // With logging off, the send may always start.
        if(!Features.logUnscheduledJobs())
            return true;
        try
        {
            // conf.duration is in seconds, a job's duration in minutes
            Calendar cal = IO_Util.addJob(RepetitionJob.getNewOneTimeJob(conf.duration / 60f, data.sendColors, data.preColors,
                    data.postColors, results, mode), DataSingleton.get().currentUser.getID(), ctx);
            // A null calendar from addJob means the job was saved. A calendar means the job list
            // is full, and its time is shown in the toast in the default time zone.
            if(cal == null)
                return true;
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.jobs_full) + " ("
                    + IO_Util.formatDate(ctx, cal.getTime(), TimeZone.getDefault().getID()) + ")", Toast.LENGTH_LONG).show();
        }
        catch(IOException | JSONException | IllegalStateException e)
        {
            // Save failures show an error toast and return false, so the send does not start.
            DebugUtility.logException(e);
            Toast.makeText(ctx.getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static void startHarmonization(final int duration, final SendData sendData, final SendMode mode,
        final int targetID, final boolean disableRays, final BaseActivity ctx)
    {
        // All of these extras must match what SendActivity reads. As in launchPlayback,
        // disableRays is only added when true.
        Intent intent = new Intent(ctx, SendActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("target", targetID);
        intent.putExtra("send_data", sendData);
        intent.putExtra("sendMode", mode);
        if(disableRays) intent.putExtra("disableRays", disableRays);
        ctx.startActivity(intent);
    }

    public static final AdapterView.OnItemSelectedListener languageSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            // The language code comes from the selected view's tag, not from its position. The
            // null-safe comparison means that choosing the current language does nothing,
            // including the selection the spinner reports when it is first laid out.
            String lang = (String) view.getTag();
            String old = Config.lang;

            if(old == null ? lang != null : !old.equals(lang))
            {
                Config.lang = lang;
                try
                {
                    // The config is saved before the locale changes. If saving or the locale
                    // switch throws, Config.lang goes back to the old value and a toast reports
                    // the error.
                    IO_Util.saveConfig(currentActivity);
                    currentActivity.setLocale(old, lang, false);
                }
                catch (JSONException | IOException e)
                {
                    e.printStackTrace();
                    Config.lang = old;
                    Toast.makeText(currentActivity, R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
                    DebugUtility.logException(e);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {}
    };
}
