/*
 * Converts dp to pixels using the resources' display metrics; the int cast drops any fraction.
 */
package com.evnorex.smartbaby.im.contact.presenter.customview;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

	public static int dpToPx(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, res.getDisplayMetrics());
	}
}
