package com.cyritix.wakeupringtones;

import android.content.Context;
import android.util.TypedValue;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The theme's primary colour, or -1 when the theme has none.
     */
    public static int getDefaultColor(Context context) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
