/*
 * Stand-in for com.lidroid.xutils.HttpUtils of the xUtils library, which no registry serves.
 * The app only creates one and never uses it (ImUtils.loadAudioFormServer), so it has nothing
 * but the no-arg constructor.
 */
package com.lidroid.xutils;

/**
 * HTTP helper the app creates but never calls.
 */
public class HttpUtils {

	public HttpUtils() {
	}
}
