/*
 * Models a tested subject with its identity, address, group contact data, place coordinates and
 * its own checklist names, and converts it to and from the JSON of the users file. The JSON
 * constructor and toJSON use the same keys. Birthday and timestamp are seconds in the JSON but
 * milliseconds in memory. type, tz, radius, lat and long are left out while null, so they read
 * back as null. setCheckListName changes only this object, while setAlias also rewrites the
 * matching entry in the stored users file.
 */
package com.belrinex.BioRes.model;

import android.content.Context;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person, animal, group, place, plant or the test object (id -1). Stored in the private file
 * "users" through IO_Util.readUsers/saveUsers.
 */
public class User implements CheckListNameProvider {
	/**
	 * Types are stored by name() and read with valueOf, so a renamed constant makes users saved
	 * under the old name fail to load.
	 */
	public enum Type { HUMAN, GROUP, ANIMAL, PLACE, PLANT, OBJECT, BEES }

	private final int id;
	private Type type; // null for legacy users that still have to pick one
	private String firstname;
	private String lastname;
	private final long birthday; // epoch ms, 0 = none
	private final String email;
	private final String street;
	private final String tzID; // null when there is no birthday
	private final String birthplace;
	private final String city;
	private final String zip;
	private final String houseNumber;
	private final long timestamp; // creation, epoch ms
	// contact data, GROUP only
	private String contactCity = "";
	private String contactHouseNumber = "";
	private String contactStreet = "";
	private String contactZip = "";
	private String contactName = "";
	private String description = "";
	// PLACE and PLANT only; null when unset
	private Float radius = null;
	private Float lat = null;
	private Float longitude = null;
	private String futureText = "";
	private boolean showFutureText = false;
	/**
	 * Each User gets its own array of MAX_CHECKLISTS (7) names, all "" at first, so valid indices
	 * are 0..6.
	 */
	private final String[] checkListNames = emptyNames();

	public User(int id, Type type, String firstname, String lastname) {
		// Birthday and timestamp start at 0 and tz at null. Every address string starts as "", so
		// those getters never return null.
		this(id, type, firstname, lastname, 0L, "", "", null, "", "", "", "", 0L);
	}

	public User(int id, Type type, String firstname, String lastname, long birthday, String email,
			String street, String tzID, String birthplace, String city, String zip,
			String houseNumber, long timestamp) {
		this.id = id;
		this.type = type;
		this.firstname = firstname;
		this.lastname = lastname;
		this.birthday = birthday;
		this.email = email;
		this.street = street;
		this.tzID = tzID;
		this.birthplace = birthplace;
		this.city = city;
		this.zip = zip;
		this.houseNumber = houseNumber;
		this.timestamp = timestamp;
	}

	/**
	 * Only "id" is required: getInt throws JSONException when it is missing. Every other key falls
	 * back to "", 0, false or null.
	 */
	public User(JSONObject json) throws JSONException {
		id = json.getInt("id");
		if (json.isNull("type")) {
			// Without user types the app's default applies; otherwise the user picks one later.
			type = Features.supportsUserTypes() ? null : determineType(null);
		} else {
			// An unknown type name makes Type.valueOf throw IllegalArgumentException, which leaves
			// this constructor.
			type = determineType(json.getString("type"));
		}
		firstname = json.optString("firstname");
		lastname = json.optString("lastname");
		// Converts seconds to ms, so 86400 becomes 86400000. A missing key gives 0, meaning no
		// birthday.
		birthday = json.optLong("birthday") * 1000L;
		email = json.optString("email");
		street = json.optString("street");
		// isNull covers both a missing key and JSON null, so getString runs only when a value
		// exists.
		tzID = json.isNull("tz") ? null : json.getString("tz");
		birthplace = json.optString("birthplace");
		city = json.optString("city");
		zip = json.optString("zip");
		houseNumber = json.optString("house");
		timestamp = json.optLong("timestamp") * 1000L;
		contactCity = json.optString("contact_city");
		contactHouseNumber = json.optString("contact_house");
		contactStreet = json.optString("contact_street");
		contactZip = json.optString("contact_zip");
		contactName = json.optString("contact_name");
		description = json.optString("description");
		// radius, lat and long each stay null when absent. The stored doubles are narrowed to
		// float.
		radius = json.isNull("radius") ? null : (float) json.getDouble("radius");
		lat = json.isNull("lat") ? null : (float) json.getDouble("lat");
		longitude = json.isNull("long") ? null : (float) json.getDouble("long");
		futureText = json.optString("future_text");
		showFutureText = json.optBoolean("show_future_text");
		JSONArray names = json.optJSONArray("checklist_names");
		if (names != null) {
			// The loop is bounded by both lengths. Extra stored names are ignored, and missing
			// ones stay "".
			for (int i = 0; i < names.length() && i < checkListNames.length; i++) {
				checkListNames[i] = names.optString(i);
			}
		}
	}

	/**
	 * A JSONException is logged and the object built so far is returned; nothing is thrown.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			// Leaving the type out while it is null makes the reload take the isNull branch, which
			// applies the default rules again.
			if (type != null) json.put("type", type.name());
			json.put("firstname", firstname);
			json.put("lastname", lastname);
			// epoch seconds, like the other stored times; birthdays are whole minutes at most
			json.put("birthday", birthday / 1000L);
			json.put("email", email);
			json.put("street", street);
			if (tzID != null) json.put("tz", tzID);
			json.put("birthplace", birthplace);
			json.put("city", city);
			json.put("zip", zip);
			json.put("house", houseNumber);
			// The sub-second part is dropped, so 1500 ms is stored as 1 and reloads as 1000 ms.
			json.put("timestamp", timestamp / 1000L);
			json.put("contact_city", contactCity);
			json.put("contact_house", contactHouseNumber);
			json.put("contact_street", contactStreet);
			json.put("contact_zip", contactZip);
			json.put("contact_name", contactName);
			json.put("description", description);
			// These keys are written only when set, which matches the isNull checks in the JSON
			// constructor.
			if (radius != null) json.put("radius", radius.doubleValue());
			if (lat != null) json.put("lat", lat.doubleValue());
			if (longitude != null) json.put("long", longitude.doubleValue());
			json.put("future_text", futureText);
			json.put("show_future_text", showFutureText);
			JSONArray names = new JSONArray();
			for (String name : checkListNames) {
				names.put(name);
			}
			json.put("checklist_names", names);
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}
		return json;
	}

	/**
	 * Called from the field initializer, so every User gets its own array rather than a shared
	 * one.
	 */
	private static String[] emptyNames() {
		String[] names = new String[DataSingleton.MAX_CHECKLISTS];
		for (byte i = 0; i < names.length; i++) {
			names[i] = "";
		}
		return names;
	}

	/**
	 * The type for a stored name; null gives the app's default (ANIMAL in animal apps, else
	 * HUMAN).
	 */
	public static Type determineType(String name) {
		// valueOf needs the exact, case-sensitive constant name. "PLANT" gives PLANT, while
		// "plant" throws IllegalArgumentException.
		if (name != null) {
			return Type.valueOf(name);
		}
		// For example, a null name in an app that is not an animal app gives HUMAN.
		return Features.isAnimalApp() ? Type.ANIMAL : Type.HUMAN;
	}

	public int getID() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getFullName() {
		// trim removes the joining space when one part is empty, so an empty firstname gives just
		// the lastname.
		return (firstname + " " + lastname).trim();
	}

	public long getBirthday() {
		return birthday;
	}

	public String getTZ_ID() {
		return tzID;
	}

	public String getFutureText() {
		return futureText;
	}

	public boolean showFutureText() {
		return showFutureText;
	}

	public void setContactCity(String contactCity) {
		this.contactCity = contactCity;
	}

	public void setContactHouseNumber(String contactHouseNumber) {
		this.contactHouseNumber = contactHouseNumber;
	}

	public void setContactStreet(String contactStreet) {
		this.contactStreet = contactStreet;
	}

	public void setContactZip(String contactZip) {
		this.contactZip = contactZip;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	/**
	 * Sets a name without saving; the caller saves the users.
	 */
	public void setCheckListName(byte index, String name) {
		// null is stored as "". The index is not checked, so values outside 0..6 throw
		// ArrayIndexOutOfBoundsException.
		checkListNames[index] = name == null ? "" : name;
	}

	@Override
	public String getCheckListName(byte index) {
		return checkListNames[index];
	}

	/**
	 * Renames the checklist and updates this user in the stored users file.
	 */
	@Override
	public void setAlias(String name, byte index) {
		// This object is renamed first, so the in-memory name changes even if the file steps below
		// fail or find no entry.
		setCheckListName(index, name);
		Context ctx = App.getContext();
		try {
			// Only the checklist name of the matching entry read from the file is changed before
			// it is written back.
			User[] users = IO_Util.readUsers(ctx);
			// A missing users file or an unknown id gives no index, and the method returns without
			// saving anything.
			short i = users == null ? -1 : IO_Util.getUserIndexByID(id, users);
			if (i < 0) return;
			users[i].setCheckListName(index, name);
			// I/O and JSON errors are logged, not rethrown.
			IO_Util.saveUsers(users, ctx);
		} catch (IOException | JSONException e) {
			DebugUtility.logException(e);
		}
	}
}
