package com.belrinex.BioRes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.view.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs one server request (a task) in the background while the dialog is shown, then hands the
 * result to the foreground AJAX_Activity's onFinishedRequest on the UI thread.
 *
 * Every request goes to Const.getServiceURL() with api, appkey, sid, lang and mode in the query;
 * the execute() arguments (and Result[] input data) are posted as form fields. The server answers
 * {"data": ...} or {"error_no": n, "error_msg": "..."}. Errors are shown here and reported as
 * success == null (false for the tasks whose handlers unbox it). The online test's answer is
 * handed on unparsed.
 */
public class NetworkUtility extends AsyncTask<String, Integer, Object>
{
	/** Sign-in; fills DataSingleton.SID. */
	public static final byte TASK_LOGIN = 1;
	/** Online test; FlowController.evaluateOnlineTest reads the raw answer itself. */
	public static final byte TASK_TEST = 3;

	/** When set, only a Wi-Fi connection counts as online. */
	public static boolean onlyWLAN = false;

	private final byte task;
	private ProgressDialog dialog;
	private Context ctx;
	private Object inputData;

	private Boolean success;
	/** String resource of the error to show, 0 for none. */
	private int errorRes = 0;
	private String errorMsg = null;

	public NetworkUtility(byte task)
	{
		this.task = task;
	}

	public NetworkUtility setDialog(ProgressDialog dialog)
	{
		this.dialog = dialog;
		this.ctx = dialog.getContext().getApplicationContext();
		return this;
	}

	public NetworkUtility setInputData(Object inputData)
	{
		this.inputData = inputData;
		return this;
	}

	@Override
	protected void onPreExecute()
	{
		// Some callers execute from a worker thread, so the dialog is shown on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			dialog.show();
		else
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					dialog.show();
				}
			});
	}

	@Override
	protected Object doInBackground(String... args)
	{
		success = failed();

		String answer;
		try
		{
			answer = request(args);
		}
		catch (IOException e)
		{
			DebugUtility.logException(e);
			errorRes = R.string.connect_to_internet;
			return null;
		}

		if (task == TASK_TEST)
		{
			success = true;
			return answer;
		}

		try
		{
			JSONObject envelope = new JSONObject(answer);

			if (envelope.isNull("data"))
			{
				DebugUtility.logError("NetworkUtility", "task " + task + ": error " + envelope.optInt("error_no"));
				String msg = envelope.optString("error_msg");
				if (msg.isEmpty() || msg.equals("null"))
					errorRes = R.string.error_general;
				else
					errorMsg = msg;
				return null;
			}

			return evaluate(envelope);
		}
		catch (JSONException | IOException e)
		{
			DebugUtility.logException(e);
			success = failed();
			errorRes = e instanceof JSONException ? R.string.error_flawed_server_response : R.string.error_general;
			return null;
		}
	}

	/**
	 * Applies the answer of the task and sets success.
	 *
	 * @return the data handed to onFinishedRequest
	 */
	private Object evaluate(JSONObject envelope) throws JSONException, IOException
	{
		switch (task)
		{
			case TASK_LOGIN:
				DataSingleton.get().SID = envelope.getJSONObject("data").getString("sid");
				success = true;
				return null;
			case 11:
			{
				// news HTML; none means no news and no dialog
				String news = envelope.getString("data");
				if (news.isEmpty())
				{
					success = false;
				}
				else
				{
					FS_Utility.filePutCache(news, "news.html", ctx);
					success = true;
				}
				return null;
			}
			default:
				// The answers of the other tasks are not evaluated yet.
				DebugUtility.logError("NetworkUtility", "answer of task " + task + " not evaluated");
				errorRes = R.string.error_general;
				success = failed();
				return null;
		}
	}

	/**
	 * The success value of a failed request: null, except for the tasks whose handlers unbox it.
	 */
	private Boolean failed()
	{
		return task == 15 || task == 17 || task == 23 ? Boolean.FALSE : null;
	}

	private String request(String[] args) throws IOException
	{
		String url = Const.getServiceURL()
				+ "?api=" + 3
				+ "&appkey=" + "YOUR_APP_KEY"
				+ "&sid=" + encode(DataSingleton.get().SID)
				+ "&lang=" + encode(Config.getLang())
				+ "&mode=" + getMode();

		StringBuilder body = new StringBuilder();
		String[] names = getParamNames();
		for (int i = 0; i < args.length; i++)
		{
			String name = i < names.length ? names[i] : "arg" + i;
			appendParam(body, name, args[i]);
		}
		if (inputData instanceof Result[])
		{
			JSONArray items = new JSONArray();
			try
			{
				for (Result r : (Result[]) inputData)
					items.put(new JSONObject().put("db_id", r.getDbID()).put("item_id", r.getItemID()));
			}
			catch (JSONException e)
			{
				DebugUtility.logException(e);
			}
			appendParam(body, "items", items.toString());
		}
		if (task == 9)
			appendParam(body, "force", Const.forceSend ? "1" : "0");

		DebugUtility.log("NetworkUtility", url);

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			con.setConnectTimeout(15000);
			con.setReadTimeout(60000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = con.getOutputStream();
			try
			{
				out.write(body.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}

			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + con.getResponseCode());
			try
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					buf.write(b, 0, n);
				return buf.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			con.disconnect();
		}
	}

	/** The "mode" value of the task. */
	private String getMode()
	{
		switch (task)
		{
			case TASK_LOGIN: return "login";
			case TASK_TEST: return "test";
			case 2: return "getDBs";
			case 4: return "getEntries";
			case 9: return "checkSendPermission";
			case 10: return "getEntryDetails";
			case 11: return "getNews";
			case 15: return "createLogPDF";
			case 17: return "getOrgonWave";
			case 23: return "getSoundFile";
			case 24: return "getMusicFile";
			case 26: return "createSendPDF";
			default: return "task" + task;
		}
	}

	/** The form field names of the execute() arguments of the task. */
	private String[] getParamNames()
	{
		switch (task)
		{
			case TASK_LOGIN: return new String[] { "device_id", "email" };
			case TASK_TEST: return new String[] { "type", "db_ids" };
			case 4: return new String[] { "db_ids" };
			case 9: return new String[] { "mono" };
			case 10: return new String[] { "db_id", "item_id" };
			case 15: return new String[] { "log" };
			case 23: return new String[] { "item_id" };
			case 24: return new String[] { "base_sound_id", "test_id" };
			case 26: return new String[] { "job" };
			default: return new String[0];
		}
	}

	private static void appendParam(StringBuilder body, String name, String value) throws UnsupportedEncodingException
	{
		if (body.length() > 0)
			body.append('&');
		body.append(name).append('=').append(encode(value));
	}

	private static String encode(String value) throws UnsupportedEncodingException
	{
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	@Override
	protected void onPostExecute(Object data)
	{
		if (dialog.isShowing())
			dialog.dismiss();

		if (errorMsg != null)
			Toast.makeText(ctx, errorMsg, Toast.LENGTH_LONG).show();
		else if (errorRes != 0)
			Toast.makeText(ctx, errorRes, Toast.LENGTH_LONG).show();

		BaseActivity act = FlowController.currentActivity;
		if (act instanceof AJAX_Activity)
			((AJAX_Activity) act).onFinishedRequest(task, success, data);
	}

	/**
	 * True when a network connection exists; with onlyWLAN only Wi-Fi counts.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context ctx)
	{
		NetworkInfo info = getActiveNetwork(ctx);
		if (info == null || !info.isConnected())
			return false;

		return !onlyWLAN || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context ctx)
	{
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetwork(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * @return the host of url, e.g. "api.vendor.example"; "" when there is none
	 */
	public static String extractDomain(String url)
	{
		if (url == null)
			return "";

		String host = Uri.parse(url).getHost();
		return host == null ? "" : host;
	}

	/**
	 * Turns server HTML into styled text; null gives empty text.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned parseHTML(String html)
	{
		if (html == null)
			html = "";

		if (Build.VERSION.SDK_INT >= 24)
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(html);
	}
}
