/*
 * Builds a spinner ProgressDialog with a message and returns it without showing it.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度对话框工具类。
 */
public class ProgressDialogUtil {

	/**
	 * 生成一个带文字的转圈进度框（未显示，由调用方show/dismiss）。
	 */
	public static ProgressDialog createDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		// STYLE_SPINNER shows an endless circle instead of a bar, since no progress value is ever
		// set.
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		return dialog;
	}
}
