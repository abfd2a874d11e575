/*
 * Reads a value from the application's manifest meta-data by key.
 */
package com.evnorex.smartbaby.im.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 推送相关的工具类。
 */
public class Utils {

	/**
	 * 读取AndroidManifest.xml中&lt;application&gt;下的meta-data值（如百度推送的api_key）。
	 *
	 * @return 值；没有这一项时为null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				return null;
			}
			Object value = ai.metaData.get(metaKey);
			// String.valueOf turns non-string meta-data, such as an integer, into its text; a
			// missing bundle, a missing key or an unknown package all give null.
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
