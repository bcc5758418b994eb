/*
 * Static helpers for a context: the theme's primary colour, the text of a file in private storage,
 * and the app's name.
 */
package com.cyritix.wakeupringtones;

import android.content.Context;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The theme's primary colour, or -1 when the theme has none.
     */
    public static int getDefaultColor(Context context) {
        final TypedValue value = new TypedValue();
        // Passing true resolves references, and the type range check turns away anything that does
        // not resolve to a plain colour int, such as a colour state list.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The whole text of a file in the app's private files; FileNotFoundException when it is missing.
     */
    public static String readPrivateFile(Context context, String filename) throws IOException {
        final StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks and nothing is put back between lines, so a file
                // holding "a\nb" comes back as "ab".
                text.append(line);
            }
        }
        return text.toString();
    }

    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
