package com.belrinex.BioRes.model;

/**
 * Where test data comes from: the camera (FOTO) or the diode accessory.
 */
public enum TestDataSource {
	FOTO, DIODE
}
