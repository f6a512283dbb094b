package com.belrinex.BioRes.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged form of a Result: one object of a test's "res" array (log version 3).
 */
public class LogResult {
	private final int dbID;
	private final int itemID;
	private final String title;
	private final String subtitle;
	private final String group;
	private final String potency;
	private final Float percent; // null if absent
	private final Integer intensity; // null if absent
	private final boolean excluded; // "ex": left out of the PDF

	LogResult(Result r) {
		dbID = r.getDbID();
		itemID = r.getItemID();
		title = r.getTitle();
		subtitle = r.getSubtitle();
		group = r.getGroup();
		potency = r.getPotenz();
		percent = r.getPercent();
		intensity = r.getIntensity();
		excluded = false;
	}

	/**
	 * Reads one item of a test's "res" array. Log version 1 items are Strings and never reach
	 * this constructor; versions 2 and 3 use the same keys.
	 */
	public LogResult(JSONObject res, byte logVersion) throws JSONException {
		dbID = res.getInt("db_id");
		itemID = res.getInt("item_id");
		title = res.optString("title");
		subtitle = res.optString("subtitle");
		group = res.optString("group");
		potency = res.optString("potency");
		percent = res.isNull("percent") ? null : (float) res.getDouble("percent");
		intensity = res.isNull("intensity") ? null : res.getInt("intensity");
		excluded = !res.isNull("ex");
	}

	public int getDbID() {
		return dbID;
	}

	public int getItemID() {
		return itemID;
	}

	/**
	 * The loaded details r of this result with what the log holds of it: potency, percent and
	 * intensity, at the time of its test.
	 */
	public Result toResult(Result r, Date testTime) {
		return new Result(dbID, itemID, r.getTitle(), r.getSubtitle(), "", r.getGroup(), r.getURL(), r.getSource(),
				r.getDescription(), true, !potency.isEmpty(), potency, percent, intensity, "", "", r.getImage(), testTime);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("db_id", dbID);
		json.put("item_id", itemID);
		json.put("title", title);
		if (!subtitle.isEmpty()) json.put("subtitle", subtitle);
		if (!group.isEmpty()) json.put("group", group);
		if (!potency.isEmpty()) json.put("potency", potency);
		if (percent != null) json.put("percent", percent.doubleValue());
		if (intensity != null) json.put("intensity", intensity.intValue());
		if (excluded) json.put("ex", true);
		return json;
	}
}
