/*
 * Holds one dated log entry (a JSON array of tests plus a comment text and type) with its
 * last-change time in milliseconds, and converts it to and from JSON. Setters move the change time
 * to now. toJSON and toFilteredJSON write it in seconds as mod_date only when it is later than the
 * date. The JSON constructor reads it back and falls back to the date when it is absent.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedLogEntry {
	private long date = 0;
	private JSONArray tests;
	private String commentText = "";
	private byte commentType = 0;
	private long lastChange;
	
	public ExtendedLogEntry(long date) {
		this.date = date;
		tests = new JSONArray();
		lastChange = this.date;
	}
	
	/**
	 * A missing or mistyped key is logged, not thrown; fields after it keep their initial values,
	 * so tests may stay null.
	 */
	public ExtendedLogEntry(JSONObject json) {
		try {
			date = json.getLong("date");
			tests = json.getJSONArray("tests");
			commentText = json.getString("comment_text");
			commentType = (byte) json.getInt("comment_type");
			lastChange = 1000L * json.optLong("mod_date");
			if (lastChange == 0) lastChange = date;
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logError("JSON", e.getMessage());
			DebugUtility.logException(e);
		}
			
	}
	
	public ExtendedLogEntry() {
		this(new Date().getTime() - (3 * 60000)); // three minutes ago
	}

	public long getDate() {
		return date;
	}

	public JSONArray getTests() {
		return tests;
	}
	
	public void setTests(JSONArray tests) {
		this.tests = tests;
		updateLastChange();
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
		lastChange = new Date().getTime();
	}
	
	public void setCommentType(byte commentType) {
		this.commentType = commentType;
		lastChange = new Date().getTime();
	}

	public byte getCommentType() {
		return commentType;
	}
	
	public long getLastChange() {
		return lastChange;
	}
	
	public void updateLastChange() {
		lastChange = new Date().getTime();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("date", date);
			json.put("tests", tests);
			json.put("comment_text", commentText);
			json.put("comment_type", commentType);
			// Only whole seconds survive: a lastChange of 5,250 ms is written as 5 and read back
			// as 5,000.
			if (date < lastChange) json.put("mod_date", lastChange / 1000L);
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		return json;
	}
	
	public JSONObject toFilteredJSON() {// drop tests and results marked with "ex"
		JSONObject result = new JSONObject();
		JSONArray tests = new JSONArray();
		try {
			JSONObject json;
			for (short i = 0; i < this.tests.length(); i++) {
				json = this.tests.getJSONObject(i);
				// isNull is true both for an absent key and for a JSON null, so only tests with a
				// real "ex" value are skipped.
				if (!json.isNull("ex")) continue;
				
				JSONArray res = json.optJSONArray("res"); // filter the nested results too
				if (res != null) {
					JSONArray newRes = new JSONArray();
					for (short j = 0; j < res.length(); j++) {
						if (res.getJSONObject(j).isNull("ex")) newRes.put(res.getJSONObject(j));
					}
					// on a copy, so the stored entry keeps its marked results
					json = new JSONObject(json.toString()).put("res", newRes);
				}
				// A test without a "res" array is added as the same object, not a copy, so the
				// output shares it with the stored entry.
				tests.put(json);
			}
			
			result.put("date", date);
			result.put("tests", tests);
			result.put("comment_text", commentText);
			result.put("comment_type", commentType);
			if (date < lastChange) result.put("mod_date", lastChange / 1000L);
			
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		return result;
	}
}
