package com.belrinex.BioRes.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMonoData;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.view.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runs one server request (a task) in the background while the dialog is shown, then hands the
 * result to the onFinishedRequest of the AJAX_Activity the dialog belongs to, on the UI thread.
 *
 * Every request goes to Const.getServiceURL() with api, appkey, sid, lang and mode in the query;
 * the execute() arguments (and the input data) are posted as form fields. The server answers
 * {"data": ...} or {"error_no": n, "error_msg": "..."}. Errors are shown here and reported as
 * success == null (false for the tasks whose handlers unbox it: 15, 17, 23).
 *
 * <pre>
 * task  mode                 execute(...)                  setInputData    success / data
 * 1     login                deviceID, email[, password,   -               true / null; fills SID, credits, batches,
 *                            register "1"]                                 mali, uta, modules, send options, interruptions
 *                                                                          and Config.contactEmail, saves the config
 * 2     getDBs               -                             -               true / null; fills DataSingleton's DBs and
 *                                                                          writes each as cache file DB_(id).json
 * 3     test                 test type name, DB ids        byte[] photo    true / the raw answer String (the error
 *                                                          (JPEG) or none  envelope too, FlowController.evaluateOnlineTest
 *                                                                          reads it)
 * 4     getEntries           DB ids ("1,2")                -               true / Result[]
 * 9     checkSendPermission  "true"/"false" (mono)         Result[]        true / SendData (SendMonoData when mono) with
 *                                                                          colours; false / SendData with
 *                                                                          URLforDeniedPermission
 * 10    getEntryDetails      DB id, item id                -               true / Result
 * 11    getNews              -                             -               true / null, news saved as cache file
 *                                                                          news.html; false when there is none
 * 15    createLogPDF         visit JSON                    Long visit date true / File IO_Util.getPDF(current user, date)
 * 17    getOrgonWave         -                             SendData        true / Bundle{file, length (s)}
 * 23    getSoundFile         item id                       -               true / Bundle{file, length (s)}
 * 24    getMusicFile         base sound id, test id        Result[]        true / Bundle{file, length (s)}
 * 26    createSendPDF        job JSON                      Long PDF_ID (s) true / File IO_Util.getSendingPDF(current user, id)
 * </pre>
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
	/** The activity of the dialog, which gets the result. */
	private Activity act;
	private Object inputData;
	private String[] args;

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
		Context c = dialog.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		this.act = (Activity) c;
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
		dialog.show();
	}

	@Override
	protected Object doInBackground(String... args)
	{
		this.args = args;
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
		success = true;
		switch (task)
		{
			case TASK_LOGIN:
				applyLogin(envelope.getJSONObject("data"));
				return null;
			case 2:
			{
				JSONArray list = envelope.getJSONArray("data");
				DB[] dbs = new DB[list.length()];
				for (int i = 0; i < dbs.length; i++)
					dbs[i] = new DB(list.getJSONObject(i));
				DataSingleton.get().setDBs(dbs);

				// the offline cache holds just the current list
				File[] old = ctx.getCacheDir().listFiles();
				if (old != null)
					for (File f : old)
						if (Modules.OfflineMode.DB_CACHE_PATTERN.matcher(f.getName()).matches())
							f.delete();
				for (DB db : dbs)
					FS_Utility.filePutCache(db.toJSON().toString(), "DB_" + db.getID() + ".json", ctx);
				return null;
			}
			case 4:
			{
				JSONArray list = envelope.getJSONArray("data");
				Result[] results = new Result[list.length()];
				for (int i = 0; i < results.length; i++)
					results[i] = parseResult(list.getJSONObject(i));
				return results;
			}
			case 9:
			{
				JSONObject data = envelope.getJSONObject("data");
				SendData send = "true".equals(args[0]) ? new SendMonoData() : new SendData();
				if (!data.getBoolean("permission"))
				{
					send.URLforDeniedPermission = data.getString("url");
					success = false;
					return send;
				}
				send.sendColors = DataUtility.textToColors(data.getString("text"), act);
				send.preColors = DataUtility.textToColors(data.optString("pre"), act);
				send.postColors = DataUtility.textToColors(data.optString("post"), act);
				send.sendOffset = (short) data.optInt("offset");
				if (send instanceof SendMonoData)
					((SendMonoData) send).delay = (short) data.optInt("delay");
				return send;
			}
			case 10:
				return parseResult(envelope.getJSONObject("data"));
			case 15:
				return writeFile(IO_Util.getPDF(DataSingleton.get().currentUser.getID(), (Long) inputData, ctx), envelope);
			case 26:
				return writeFile(IO_Util.getSendingPDF(DataSingleton.get().currentUser.getID(), (Long) inputData, ctx), envelope);
			case 17:
				return sound(new File(FS_Utility.getSoundDir(ctx, null), "orgon.wav"), envelope);
			case 23:
				return sound(FS_Utility.getSoundFile(DataSingleton.get().currentUser.getID(), Long.parseLong(args[0]),
						envelope.getJSONObject("data").getString("name"), "wav", ctx), envelope);
			case 24:
				return sound(FS_Utility.getSoundFile((int) Long.parseLong(args[1]), "wav", ctx), envelope);
			case 11:
			{
				// news HTML; none means no news and no dialog
				String news = envelope.getString("data");
				if (news.isEmpty())
					success = false;
				else
					FS_Utility.filePutCache(news, "news.html", ctx);
				return null;
			}
			default:
				DebugUtility.logError("NetworkUtility", "unknown task " + task);
				errorRes = R.string.error_general;
				success = failed();
				return null;
		}
	}

	/**
	 * Takes over the account state of the sign-in answer and saves the config, so that offline
	 * starts see it.
	 */
	private void applyLogin(JSONObject data) throws JSONException, IOException
	{
		DataSingleton ds = DataSingleton.get();
		ds.SID = data.getString("sid");
		ds.userCredits = (short) data.getInt("credits");
		ds.mali = data.optBoolean("mali");
		ds.uta = data.optBoolean("uta");

		JSONArray list = data.getJSONArray("batches");
		BatchTest[] batches = new BatchTest[list.length()];
		for (int i = 0; i < batches.length; i++)
			batches[i] = new BatchTest(list.getJSONObject(i));
		ds.batches = batches;

		list = data.getJSONArray("interruptions");
		int[][] interruptions = new int[list.length()][];
		for (int i = 0; i < interruptions.length; i++)
		{
			JSONArray row = list.getJSONArray(i);
			interruptions[i] = new int[] { row.getInt(0), row.getInt(1), row.getInt(2) };
		}
		ds.interruptions = interruptions;

		// module id = slot index; a module the answer leaves out is neither booked nor offered
		JSONObject states = data.getJSONObject("modules");
		Module[] mods = Modules.getModules();
		for (int i = 0; i < mods.length; i++)
		{
			JSONObject state = states.optJSONObject("" + i);
			if (mods[i] == null)
				continue;
			if (state == null)
				mods[i].setState(false, false, false, 0);
			else
				mods[i].setState(state.getBoolean("activated"), state.getBoolean("supported"), state.getBoolean("credits"),
						state.getLong("expiry") * 1000L);
		}

		list = data.getJSONArray("send_options");
		ArrayList<SendOptions> options = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			options.add(new SendOptions(list.getJSONObject(i)));
		Modules.sendMore.options = options;

		Config.contactEmail = data.getString("email");
		IO_Util.saveConfig(ctx);
	}

	/** One result item in the schema of the online test (FlowController.evaluateOnlineTest). */
	private static Result parseResult(JSONObject item) throws JSONException
	{
		byte[] image = item.isNull("img") ? null : Base64.decode(item.getString("img"), Base64.DEFAULT);
		return new Result(item.getInt("db_id"), item.getInt("item_id"), item.getString("title"), item.optString("subtitle"),
				item.getString("text"), item.optString("group"), item.getString("url"), item.getString("source"),
				item.getString("description").replaceAll("\\\\n", System.getProperty("line.separator")),
				item.getString("send").equals("1"), item.getString("potenz").equals("1"), item.optString("potency"),
				item.isNull("percent") ? null : Float.valueOf(item.getString("percent")),
				item.isNull("intensity") ? null : item.getInt("intensity"), item.optString("subtest_id"),
				item.optString("subtest_text"), image, new Date());
	}

	/** Writes the answer's base64 "file" to file; returns file. */
	private static File writeFile(File file, JSONObject envelope) throws JSONException, IOException
	{
		byte[] bytes = Base64.decode(envelope.getJSONObject("data").getString("file"), Base64.DEFAULT);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
		return file;
	}

	/** Stores the answer's sound as file; returns the Bundle that FlowController.launchPlayback takes. */
	private static Bundle sound(File file, JSONObject envelope) throws JSONException, IOException
	{
		writeFile(file, envelope);
		Bundle bundle = new Bundle();
		bundle.putString("file", file.getAbsolutePath());
		bundle.putInt("length", envelope.getJSONObject("data").getInt("length"));
		return bundle;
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
		if (inputData instanceof byte[])
			appendParam(body, "photo", Base64.encodeToString((byte[]) inputData, Base64.NO_WRAP));
		if (inputData instanceof SendData)
		{
			StringBuilder colors = new StringBuilder();
			for (int color : ((SendData) inputData).sendColors)
				colors.append(colors.length() > 0 ? "," : "").append(color);
			appendParam(body, "colors", colors.toString());
		}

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
			case TASK_LOGIN: return new String[] { "device_id", "email", "password", "register" };
			case TASK_TEST: return new String[] { "type", "db_ids" }; // and "photo", see request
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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(html);
	}
}
