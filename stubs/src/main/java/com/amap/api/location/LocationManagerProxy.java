/*
 * Stand-in for the AMap location SDK 1.x com.amap.api.location.LocationManagerProxy, which no
 * registry serves in that form. Written for this app from its callers: it hands requests on to
 * android.location.LocationManager and its fixes back as AMapLocation, on the main looper.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Location requests of one caller. Each getInstance gives a new proxy, so destroy() ends only
 * that caller's requests.
 */
public class LocationManagerProxy {

	/** AMap's network positioning, served here by the platform's network provider. */
	private static final String AMAP_NETWORK = "lbs";

	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners =
			new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Asks for fixes from provider ("lbs" for network positioning, or a platform provider name
	 * such as "gps") at most every minTime ms and minDistance m.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		String platformProvider = AMAP_NETWORK.equals(provider)
				? LocationManager.NETWORK_PROVIDER : provider;
		LocationListener bridge = listeners.get(listener);
		if (bridge == null) {
			bridge = new Bridge(listener);
			listeners.put(listener, bridge);
		}
		locationManager.requestLocationUpdates(platformProvider, minTime, minDistance, bridge,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener bridge = listeners.remove(listener);
		if (bridge != null) {
			locationManager.removeUpdates(bridge);
		}
	}

	/** Ends every request still made through this proxy. */
	public void destroy() {
		for (LocationListener bridge : listeners.values()) {
			locationManager.removeUpdates(bridge);
		}
		listeners.clear();
	}

	/** Passes platform callbacks on to an AMapLocationListener. */
	private static class Bridge implements LocationListener {

		private final AMapLocationListener listener;

		Bridge(AMapLocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			// Coordinates pass on as the platform gives them, in WGS-84; the real AMap SDK reports
			// its fixes in GCJ-02 within mainland China.
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
