package com.belrinex.BioRes.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One test result (an entry of a DB), as delivered by the service. Serializable, because it
 * travels in Intents and checklists are stored by Java serialization. The constructors take the
 * whole server item, but text, the send and potenz flags, the subtest, the triggers and the date
 * are not kept: nothing reads them.
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int dbID;
	private final int itemID;
	private final String title;
	private final String subtitle;
	private final String group;
	private final String url;
	private final String source;
	private final String description; // HTML
	private final String potency; // the potency itself, "" for none
	private final Float percent; // null if absent
	private final Integer intensity; // null if absent
	private final byte[] image; // null if absent

	public Result(int dbID, int itemID, String title, String subtitle, String text, String group,
			String url, String source, String description, boolean send, boolean potenz,
			String potency, Float percent, Integer intensity, String subtestID, String subtestText,
			byte[] image, Date date) {
		this.dbID = dbID;
		this.itemID = itemID;
		this.title = title;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.group = group == null ? "" : group;
		this.url = url == null ? "" : url;
		this.source = source == null ? "" : source;
		this.description = description;
		this.potency = potency == null ? "" : potency;
		this.percent = percent;
		this.intensity = intensity;
		this.image = image;
	}

	/**
	 * QUICK test results: no potency, but two trigger values.
	 */
	public Result(int dbID, int itemID, String title, String subtitle, String text, String group,
			String url, String source, String description, boolean send, boolean potenz,
			Float percent, Integer intensity, String subtestID, String subtestText,
			byte trigger0, byte trigger1, byte[] image, Date date) {
		this(dbID, itemID, title, subtitle, text, group, url, source, description, send, potenz,
				"", percent, intensity, subtestID, subtestText, image, date);
	}

	public int getDbID() {
		return dbID;
	}

	public int getItemID() {
		return itemID;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getGroup() {
		return group;
	}

	public String getURL() {
		return url;
	}

	public String getSource() {
		return source;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The potency text (not the potenz flag); "" when there is none.
	 */
	public String getPotenz() {
		return potency;
	}

	public Float getPercent() {
		return percent;
	}

	public Integer getIntensity() {
		return intensity;
	}

	public byte[] getImage() {
		return image;
	}

	public LogResult toLogResult() {
		return new LogResult(this);
	}
}
