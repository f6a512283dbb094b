/*
 * Keeps the app's settings in static fields and turns them into one JSON object and back. toJSON
 * also collects state that lives elsewhere: the Wi-Fi-only flag, the Hue bridge IPs and selection,
 * and each module's activation. fromJSON writes that state back into the same places. fromJSON
 * overwrites only what the JSON contains, so the current values stay for any missing key.
 * Instances have no state of their own: the checklist-name methods work on the one static name
 * array, and setAlias saves the whole config at once.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App settings, all static. Instances only serve as the global CheckListNameProvider. Written
 * and read as JSON by IO_Util.saveConfig/loadConfig (toJSON/fromJSON).
 */
public class Config implements CheckListNameProvider {
	public static final int MAX_CHECKLIST_NAME_LENGTH = 30;

	public static boolean offline = false;
	public static String lang = null; // null = device language
	public static String contactEmail = ""; // "" = no registered account
	public static String customSearchEngine = "https://www.google.com/search?q=%s"; // one %s
	public static boolean useCustomSearchEngine = false;
	public static boolean skipIntro = false;
	public static boolean skipTestRules = false;
	public static boolean skipSendRules = false;
	public static boolean skipSendExplanation = false;
	public static boolean askForWifi = true;
	public static boolean saveVisitPerDay = false;
	/**
	 * null until it is decided whether each user gets own checklist names.
	 */
	public static Boolean useIndividualCheckListNames = null;
	/**
	 * Stays null until a "calibration" object is loaded; while it is null, toJSON leaves the key
	 * out.
	 */
	public static CalibrationData calibration = null;
	/**
	 * The defaults span midnight, from 22:00 to 06:00. Both times are stored as "HH:mm" and read
	 * back by parseTime.
	 */
	public static Time startNight = new Time(22, 0);
	public static Time endNight = new Time(6, 0);
	public static TestDataSource source = TestDataSource.FOTO;
	/**
	 * Holds one name per checklist index, 0 to MAX_CHECKLISTS - 1. Because it is static, every
	 * Config instance sees the same names.
	 */
	private static final String[] checkListNames = new String[DataSingleton.MAX_CHECKLISTS];

	static {
		// Filling every slot with "" means getCheckListName never returns null and toJSON writes a
		// string for each slot.
		for (byte i = 0; i < DataSingleton.MAX_CHECKLISTS; i++) {
			checkListNames[i] = "";
		}
	}

	/**
	 * An explicit lang wins. Otherwise the device language is used, and "de" when the locale
	 * reports none. For example, lang null on an en_US device gives "en".
	 */
	public static String getLang() {
		if (lang != null) return lang;
		String device = Locale.getDefault().getLanguage();
		return device.isEmpty() ? "de" : device;
	}

	/**
	 * The number of global checklist names.
	 */
	public int getChecklistNameCount() {
		// Always 7, however many checklists the current app mode uses.
		return DataSingleton.MAX_CHECKLISTS;
	}

	@Override
	public String getCheckListName(byte index) {
		// There is no range check, so an index outside 0..6 throws ArrayIndexOutOfBoundsException.
		return checkListNames[index];
	}

	/**
	 * Renames a global checklist and saves the config.
	 */
	@Override
	public void setAlias(String name, byte index) {
		// null is stored as "" to keep every slot non-null.
		checkListNames[index] = name == null ? "" : name;
		// Failures are only logged, so the new name stays in memory even if it was not saved.
		try {
			IO_Util.saveConfig(App.getContext());
		} catch (JSONException | IOException e) {
			DebugUtility.logException(e);
		}
	}

	public static JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("offline", offline);
		// lang is left out while it is null. On load, fromJSON's isNull check then keeps lang
		// null, so the device language still applies.
		if (lang != null) json.put("lang", lang);
		json.put("contactEmail", contactEmail);
		json.put("customSearchEngine", customSearchEngine);
		json.put("useCustomSearchEngine", useCustomSearchEngine);
		json.put("skipIntro", skipIntro);
		json.put("skipTestRules", skipTestRules);
		json.put("skipSendRules", skipSendRules);
		json.put("skipSendExplanation", skipSendExplanation);
		json.put("askForWifi", askForWifi);
		json.put("onlyWLAN", NetworkUtility.onlyWLAN);
		json.put("saveVisitPerDay", saveVisitPerDay);
		if (useIndividualCheckListNames != null)
			json.put("useIndividualCheckListNames", useIndividualCheckListNames.booleanValue());
		JSONArray names = new JSONArray();
		for (String name : checkListNames) {
			names.put(name);
		}
		json.put("checkListNames", names);
		if (calibration != null) json.put("calibration", calibration.toJSON());
		// Time.toString pads to "HH:mm", so new Time(6, 0) becomes "06:00", which parseTime reads
		// back.
		json.put("startNight", startNight.toString());
		json.put("endNight", endNight.toString());
		// The constant name is stored. A name that valueOf no longer knows fails on load, and
		// source then keeps its current value.
		json.put("source", source.name());
		// the light bridges and the selected one (-1: none)
		JSONArray bridges = new JSONArray();
		// Only the IPs are stored; fromJSON rebuilds HueBridge objects from them.
		for (HueBridge bridge : Modules.hue.bridges) {
			bridges.put(bridge.IP);
		}
		json.put("hueBridges", bridges);
		json.put("hueSelected", Modules.hue.selected_bridge);

		// module state by slot index; the slots of other app modes are null
		JSONObject modules = new JSONObject();
		Module[] mods = Modules.getModules();
		// Keys are slot indices as strings, such as "3". Null slots are skipped, so the keys can
		// have gaps. On load they must match the same positions in Modules.getModules().
		for (int i = 0; i < mods.length; i++) {
			if (mods[i] == null) continue;
			JSONObject mod = new JSONObject();
			mod.put("activated", mods[i].isActivated());
			mod.put("supported", mods[i].isSupported());
			mod.put("credits", mods[i].useCredits());
			// Integer division drops the milliseconds. For example, 90500 ms is stored as 90 and
			// reloads as 90000 ms. An expiry of 0 stays 0.
			mod.put("expiry", mods[i].getExpiry() / 1000L); // seconds
			modules.put("" + i, mod);
		}
		json.put("modules", modules);
		return json;
	}

	/**
	 * Missing keys keep their current values.
	 */
	public static void fromJSON(JSONObject json) {
		offline = json.optBoolean("offline", offline);
		// isNull is true both for a missing key and for JSON null; in either case the current lang
		// is kept.
		lang = json.isNull("lang") ? lang : json.optString("lang");
		contactEmail = json.optString("contactEmail", contactEmail);
		customSearchEngine = json.optString("customSearchEngine", customSearchEngine);
		useCustomSearchEngine = json.optBoolean("useCustomSearchEngine", useCustomSearchEngine);
		skipIntro = json.optBoolean("skipIntro", skipIntro);
		skipTestRules = json.optBoolean("skipTestRules", skipTestRules);
		skipSendRules = json.optBoolean("skipSendRules", skipSendRules);
		skipSendExplanation = json.optBoolean("skipSendExplanation", skipSendExplanation);
		askForWifi = json.optBoolean("askForWifi", askForWifi);
		NetworkUtility.onlyWLAN = json.optBoolean("onlyWLAN", NetworkUtility.onlyWLAN);
		saveVisitPerDay = json.optBoolean("saveVisitPerDay", saveVisitPerDay);
		// The field stays null, meaning undecided, while the key is absent.
		if (!json.isNull("useIndividualCheckListNames"))
			useIndividualCheckListNames = json.optBoolean("useIndividualCheckListNames");
		JSONArray names = json.optJSONArray("checkListNames");
		if (names != null) {
			// At most MAX_CHECKLISTS names are copied. Extra stored names are ignored, and slots
			// beyond a shorter array keep their names.
			for (int i = 0; i < names.length() && i < DataSingleton.MAX_CHECKLISTS; i++) {
				checkListNames[i] = names.optString(i);
			}
		}
		JSONObject cal = json.optJSONObject("calibration");
		if (cal != null) {
			// A malformed calibration object is logged and the previous calibration is kept.
			try {
				calibration = new CalibrationData(cal);
			} catch (JSONException e) {
				DebugUtility.logException(e);
			}
		}
		// A missing key yields "", which splits into one part, so the current time is kept.
		startNight = parseTime(json.optString("startNight"), startNight);
		endNight = parseTime(json.optString("endNight"), endNight);
		try {
			source = TestDataSource.valueOf(json.optString("source", source.name()));
		} catch (IllegalArgumentException e) {
			DebugUtility.logException(e);
		}

		JSONArray bridges = json.optJSONArray("hueBridges");
		if (bridges != null) {
			// The list is replaced only when the key exists. Clearing it first stops repeated
			// loads from adding the same bridges twice.
			Modules.hue.bridges.clear();
			for (int i = 0; i < bridges.length(); i++) {
				Modules.hue.bridges.add(new HueBridge(bridges.optString(i)));
			}
		}
		// The cast keeps only the low 8 bits, so a stored 200 becomes -56.
		Modules.hue.selected_bridge = (byte) json.optInt("hueSelected", Modules.hue.selected_bridge);

		JSONObject modules = json.optJSONObject("modules");
		if (modules != null) {
			Module[] mods = Modules.getModules();
			// Slots that are null in this app mode, or absent from the JSON, keep their state.
			// Missing flags default to supported true and to false otherwise, and the stored
			// seconds are turned back into ms. setState runs the module's hook only when its
			// activation flips.
			for (int i = 0; i < mods.length; i++) {
				JSONObject mod = modules.optJSONObject("" + i);
				if (mods[i] == null || mod == null) continue;
				mods[i].setState(mod.optBoolean("activated"), mod.optBoolean("supported", true),
						mod.optBoolean("credits"), mod.optLong("expiry") * 1000L);
			}
		}
	}

	/**
	 * Reads "HH:mm"; anything else keeps the fallback.
	 */
	private static Time parseTime(String value, Time fallback) {
		// "7:5" gives 07:05 and "ab:cd" falls back after a NumberFormatException. "22:00:00" has
		// three parts and also falls back. Values are not range-checked, so "24:99" is accepted as
		// it is.
		String[] parts = value.split(":");
		if (parts.length != 2) return fallback;
		try {
			return new Time(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
