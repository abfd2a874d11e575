/*
 * Stand-in for the old AMap search SDK's com.amap.api.services.geocoder.RegeocodeAddress, which
 * no registry serves in that form. Written for this app from its callers.
 */
package com.amap.api.services.geocoder;

/**
 * The address found for a point.
 */
public class RegeocodeAddress {

	private final String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	/** The whole address as one line. */
	public String getFormatAddress() {
		return formatAddress;
	}
}
