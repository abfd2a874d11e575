/*
 * Stand-in for the old AMap search SDK's com.amap.api.services.geocoder.GeocodeSearch, which no
 * registry serves in that form. Written for this app from its callers: it hands reverse geocoding
 * on to android.location.Geocoder, off the main thread, and answers on the main thread with the
 * old API's codes (0 = success).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Address searches.
 */
public class GeocodeSearch {

	/** Coordinates as AMap gives them. */
	public static final String AMAP = "autonavi";
	/** Coordinates as GPS gives them. */
	public static final String GPS = "gps";

	/** rCode of a search that could not be made (no geocoder, or it failed). */
	private static final int CODE_FAILED = 1;

	/** Answers to the searches; called on the main thread. */
	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context.getApplicationContext());
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the address of query's point on a new thread. The listener then gets
	 * onRegeocodeSearched(result, 0), with a null address when the point has none, or
	 * (null, non-zero) when the lookup failed.
	 */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				RegeocodeResult result = null;
				// Every failure answers this one code here; the real SDK reports distinct codes
				// for network, key and other failures.
				int rCode = CODE_FAILED;
				if (Geocoder.isPresent()) {
					try {
						List<Address> addresses = geocoder.getFromLocation(
								query.point.getLatitude(), query.point.getLongitude(), 1);
						RegeocodeAddress address = null;
						if (addresses != null && !addresses.isEmpty()) {
							address = new RegeocodeAddress(formatAddress(addresses.get(0)));
						}
						result = new RegeocodeResult(address);
						rCode = 0;
					} catch (IOException e) {
						// The geocoder's service could not be reached: answered as a failure.
					} catch (IllegalArgumentException e) {
						// Coordinates out of range: answered as a failure.
					}
				}
				final RegeocodeResult answer = result;
				final int code = rCode;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(answer, code);
						}
					}
				});
			}
		}).start();
	}

	/** The address lines joined in order, or null when the address has none. */
	private static String formatAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (address.getAddressLine(i) != null) {
				sb.append(address.getAddressLine(i));
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
