/*
 * Stand-in for the AMap location SDK 1.x com.amap.api.location.AMapLocation, which no registry
 * serves in that form. Written for this app from its callers: a copy of an android.location fix.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix handed on from android.location.LocationManager.
 */
public class AMapLocation extends Location {

	private final AMapLocException exception;

	AMapLocation(Location location) {
		super(location);
		// A fix from the platform is always a valid one.
		exception = new AMapLocException(0);
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
