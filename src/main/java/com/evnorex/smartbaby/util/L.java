/*
 * Writes info-level messages to the system log under one fixed tag.
 */
package com.evnorex.smartbaby.util;

import android.util.Log;

/**
 * 日志工具类。
 */
public class L {

	private static final String TAG = "SmartBaby";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
