package com.evnorex.smartbaby.im.contact.util;

import android.content.Context;

public class I18N {

    /**
     * @param context 上下文
     * @param resid   String ID
     * @return String
     */
    public static String getString(Context context, int resid) {
        // Text follows the context's locale at call time; unknown IDs throw.
        return context.getResources().getString(resid);
    }
}
