/*
 * Shows a short Toast with the given text.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类。
 */
public class ToastUtils {

	public static void showToast(Context context, String msg) {
		// makeText and show need a thread with a Looper, normally the main thread.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
