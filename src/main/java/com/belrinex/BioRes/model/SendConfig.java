/*
 * Immutable send settings (duration in minutes, interval, repetition, mode and a millisecond
 * timestamp) built from the titles of grouped results or from JSON, and written back to JSON under
 * short keys.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int duration; // minutes
	public final byte interval; // days
	public final byte repetition; // tage
	public final long time;
	public final SendMode mode;
	
	public SendConfig(int length, byte interval, byte repetition, boolean interruption, SendMode mode, long time) {
		duration = length;
		this.interval = interval;
		this.repetition = repetition;
		this.mode = mode;
		this.time = time;
	}
	
	private static SendConfig parse(String length, String interval,
										String repetition, boolean interruption, String mode) {
		return new SendConfig(
							Integer.parseInt(length),
							Byte.parseByte(interval),
							Byte.parseByte(repetition),
							interruption,
							SendMode.valueOf(mode),
							new Date().getTime());
	}
	
	/**
	 * Titles must be plain numbers, with interval and repetition within byte range (up to 127), or
	 * parsing throws NumberFormatException; the time is set to now.
	 */
	public static SendConfig parse(Result[] results) {
		String length = DataUtility.getResultByGroup(results, "duration").getTitle();
		String interval = DataUtility.getResultByGroup(results, "interval").getTitle();
		String repetition = DataUtility.getResultByGroup(results, "repetition").getTitle();
		String mode = DataUtility.getResultByGroup(results, "type").getTitle();
		// Locale.ENGLISH keeps the upper-casing independent of the device locale, so "box" maps to
		// the BOX constant everywhere.
		return parse(length, interval, repetition, false, mode.toUpperCase(Locale.ENGLISH));
	}
	
	public static SendConfig parse(JSONObject json) throws JSONException {
		// A null input yields null rather than an exception.
		if (json == null) return null;
		int length = json.getInt("L");
		byte interval = (byte) json.getInt("i");
		byte repetition = (byte) json.getInt("r");
		String mode = json.getString("m");
		long time = json.getLong("t");
		return new SendConfig(length, interval, repetition, false, SendMode.valueOf(mode), time);
	}
	
	/**
	 * Numbers are written as strings; org.json's getInt and getLong in parse convert them back.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("L", "" + duration);
			json.put("i", "" + interval);
			json.put("r", "" + repetition);
			json.put("t", "" + time);
			json.put("m", mode.name());
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}
		return json;
	}
}
