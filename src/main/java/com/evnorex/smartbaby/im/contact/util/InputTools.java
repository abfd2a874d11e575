/*
 * Shows or hides the soft keyboard for a given view through InputMethodManager.
 */
package com.evnorex.smartbaby.im.contact.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具类。
 */
public class InputTools {

	//隐藏v所在窗口的软键盘
	public static void HideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses v's window token, so any view in the window works; flag 0 adds no conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	//为v弹出软键盘（等v显示出来后再弹）
	public static void ShowKeyboard(final View v) {
		// Posting defers the request until v has handled the work already queued for it, so a view
		// that was just created can take input first.
		v.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
