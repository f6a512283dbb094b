package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test database as listed by the service. The same JSON is cached offline as DB_<id>.json.
 */
public class DB {
	private final int id;
	private final String title;
	private final String description; // HTML
	private final short credits; // cost of one use
	private final boolean buyable;
	private final boolean constResultCount;
	private final JSONArray entries; // the DB's entries for offline tests, null if not sent
	private boolean selected = false;

	public DB(JSONObject json) throws JSONException {
		id = json.getInt("id");
		title = json.getString("title");
		description = json.optString("description");
		credits = (short) json.optInt("credits");
		buyable = optFlag(json, "buyable");
		constResultCount = optFlag(json, "const_result_count");
		entries = json.optJSONArray("entries");
	}

	/**
	 * The service sends flags as "1"/"0", the cache as true/false.
	 */
	static boolean optFlag(JSONObject json, String key) {
		return json.optBoolean(key) || "1".equals(json.optString(key));
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public short getCredits() {
		return credits;
	}

	public boolean isBuyable() {
		return buyable;
	}

	public boolean hasConstResultCount() {
		return constResultCount;
	}

	/**
	 * Items in the form of the online test's results (item_id, title, text, ...); null if none.
	 */
	public JSONArray getEntries() {
		return entries;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The selection is not stored.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("title", title);
			json.put("description", description);
			json.put("credits", credits);
			json.put("buyable", buyable);
			json.put("const_result_count", constResultCount);
			if (entries != null) json.put("entries", entries);
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}
		return json;
	}
}
