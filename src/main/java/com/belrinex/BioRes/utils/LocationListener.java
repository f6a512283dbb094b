package com.belrinex.BioRes.utils;

import android.os.Bundle;

/**
 * A location listener that also reports failure through onError().
 */
public abstract class LocationListener implements android.location.LocationListener {

	public abstract void onError();

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	// also called at once when the provider is already off
	@Override
	public void onProviderDisabled(String provider) {
		onError();
	}
}
