package com.belrinex.BioRes.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advanced send options for one screen resolution (px), provided by the service.
 */
public class SendOptions {
	public final int resolutionWidth;
	public final int resolutionHeight;
	public final short fullscreenWidth; // cells in FULL and CALIBRATE mode
	public final short fullscreenHeight;
	public final int gridWidth; // boxes in GRID mode
	public final int gridHeight;
	public final int sleep; // ms per frame, shared by the boxes
	public final float ratio; // scale of the 6 dp cells
	private final boolean fullscreenAllowed;
	private final boolean gridAllowed;

	public SendOptions(JSONObject json) throws JSONException {
		resolutionWidth = json.getInt("resolution_width");
		resolutionHeight = json.getInt("resolution_height");
		fullscreenWidth = (short) json.optInt("fullscreen_width");
		fullscreenHeight = (short) json.optInt("fullscreen_height");
		gridWidth = json.optInt("grid_width", 1);
		gridHeight = json.optInt("grid_height", 1);
		sleep = json.optInt("sleep", 80);
		ratio = (float) json.optDouble("ratio", 1);
		fullscreenAllowed = DB.optFlag(json, "fullscreen");
		gridAllowed = DB.optFlag(json, "grid");
	}

	public boolean isFullscreenAllowed() {
		return fullscreenAllowed;
	}

	public boolean isGridAllowed() {
		return gridAllowed;
	}
}
