/*
 * Holds one benchmark result and converts it to and from JSON under the keys "device", "pixels"
 * and "cycles", so toJSON output can be read back by the JSON constructor.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of the full-screen benchmark: onDraw calls counted in 5 s for a device and pixel count.
 */
public class CalibrationData {
	private final String deviceID;
	private final int pixels;
	private final short cycles;

	public CalibrationData(String deviceID, int pixels, short cycles) {
		this.deviceID = deviceID;
		this.pixels = pixels;
		this.cycles = cycles;
	}

	public CalibrationData(JSONObject json) throws JSONException {
		// The int is narrowed to short, keeping only its low 16 bits when the stored count exceeds
		// 32767.
		this(json.getString("device"), json.getInt("pixels"), (short) json.getInt("cycles"));
	}

	public String getDeviceID() {
		return deviceID;
	}

	public int getPixels() {
		return pixels;
	}

	public short getCycles() {
		return cycles;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("device", deviceID);
			json.put("pixels", pixels);
			json.put("cycles", cycles);
		} catch (JSONException e) {
			// On failure the exception is logged and the partly filled object is still returned.
			DebugUtility.logException(e);
		}
		return json;
	}
}
