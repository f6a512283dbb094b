package com.belrinex.BioRes.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendedLogEntryTest {
	@Test
	public void thePdfGetsOnlyTheUnmarkedTestsAndResultsWhileTheLogKeepsAll() throws Exception {
		JSONArray res = new JSONArray().put(new JSONObject().put("db_id", 5).put("item_id", 1))
				.put(new JSONObject().put("db_id", 5).put("item_id", 2).put("ex", 1));
		JSONArray tests = new JSONArray().put(new JSONObject().put("time", 1).put("res", res))
				.put(new JSONObject().put("time", 2).put("ex", 1));
		ExtendedLogEntry entry = new ExtendedLogEntry(new JSONObject().put("date", 1000).put("tests", tests)
				.put("comment_text", "Bericht").put("comment_type", 9));

		JSONObject pdf = entry.toFilteredJSON();
		assertEquals(1, pdf.getJSONArray("tests").length());
		JSONArray pdfRes = pdf.getJSONArray("tests").getJSONObject(0).getJSONArray("res");
		assertEquals(1, pdfRes.length());
		assertEquals(1, pdfRes.getJSONObject(0).getInt("item_id"));
		assertEquals(9, pdf.getInt("comment_type"));

		JSONArray kept = entry.toJSON().getJSONArray("tests");
		assertEquals(2, kept.length());
		assertEquals(2, kept.getJSONObject(0).getJSONArray("res").length());
	}
}
