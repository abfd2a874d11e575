/*
 * Stand-in for the old AMap search SDK's com.amap.api.services.geocoder.RegeocodeResult, which no
 * registry serves in that form. Written for this app from its callers.
 */
package com.amap.api.services.geocoder;

/**
 * The answer to a RegeocodeQuery.
 */
public class RegeocodeResult {

	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	/** The address found, or null when there is none for the point. */
	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
