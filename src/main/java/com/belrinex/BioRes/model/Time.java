package com.belrinex.BioRes.model;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time of day (24 h, hour and minute) in the device's default time zone.
 */
public class Time {
	private final int hour;
	private final int minute;

	/**
	 * Now.
	 */
	public Time() {
		this(new Date());
	}

	public Time(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}

	public Time(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public boolean isBefore(Time other) {
		return compareTo(other) < 0;
	}

	public boolean isAfter(Time other) {
		return compareTo(other) > 0;
	}

	/**
	 * The difference in minutes, this - other; e.g. 22:00 compared to 20:30 gives 90.
	 */
	public int compareTo(Time other) {
		return (hour * 60 + minute) - (other.hour * 60 + other.minute);
	}

	/**
	 * "HH:mm", the form Config stores.
	 */
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
	}
}
