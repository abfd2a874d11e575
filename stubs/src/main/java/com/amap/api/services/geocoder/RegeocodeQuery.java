/*
 * Stand-in for the old AMap search SDK's com.amap.api.services.geocoder.RegeocodeQuery, which no
 * registry serves in that form. Written for this app from its callers.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Asks for the address of a point.
 */
public class RegeocodeQuery {

	final LatLonPoint point;
	/** Search radius in metres; android.location.Geocoder takes none, so it is only kept. */
	final float radius;
	/** GeocodeSearch.AMAP or GeocodeSearch.GPS; Geocoder takes plain coordinates either way. */
	final String latLonType;

	/**
	 * This stub has no getters or setters, so only classes in this package can read the point,
	 * radius and type; AMap's RegeocodeQuery exposes them through getPoint, getRadius and
	 * getLatLonType.
	 */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
