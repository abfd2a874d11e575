/*
 * Stand-in for the old AMap search SDK's com.amap.api.services.geocoder.GeocodeResult, which no
 * registry serves in that form. The app only names it in an empty listener method, and nothing
 * here makes one.
 */
package com.amap.api.services.geocoder;

/**
 * The answer to an address-to-point search (never made by this app).
 */
public class GeocodeResult {
}
