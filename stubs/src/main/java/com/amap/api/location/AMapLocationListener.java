/*
 * Stand-in for the AMap location SDK 1.x com.amap.api.location.AMapLocationListener, which no
 * registry serves in that form. Written for this app from its callers.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes asked for with LocationManagerProxy.requestLocationData.
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation amapLocation);
}
