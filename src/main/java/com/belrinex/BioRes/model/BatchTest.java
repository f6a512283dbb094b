package com.belrinex.BioRes.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A batch (group/serial) test: a titled list of DB ids with type bits (1 = photo automat,
 * 2 = autorun of the sub-tests).
 */
public class BatchTest {
	private final String title;
	private final int type;
	private final int[] dbs;

	public BatchTest(JSONObject json) throws JSONException {
		title = json.getString("title");
		type = json.optInt("type");
		JSONArray list = json.getJSONArray("dbs");
		dbs = new int[list.length()];
		for (int i = 0; i < dbs.length; i++) {
			dbs[i] = list.getInt(i);
		}
	}

	public int[] getDBs() {
		return dbs;
	}

	public int getType() {
		return type;
	}

	/**
	 * The label in the batch picker.
	 */
	@Override
	public String toString() {
		return title;
	}
}
