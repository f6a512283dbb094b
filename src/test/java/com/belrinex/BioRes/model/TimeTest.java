package com.belrinex.BioRes.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTest {
	@Test
	public void comparesTimesOfDayInMinutes() {
		Time night = new Time(22, 0);
		Time evening = new Time(20, 30);
		assertEquals(90, night.compareTo(evening));
		assertEquals(-90, evening.compareTo(night));
		assertTrue(evening.isBefore(night));
		assertFalse(night.isBefore(night));
		// a night window that wraps midnight starts after it ends
		assertTrue(Config.startNight.isAfter(Config.endNight));
	}
}
