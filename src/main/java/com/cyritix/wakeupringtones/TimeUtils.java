package com.cyritix.wakeupringtones;

import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds as m:ss, e.g. 65000 gives "1:05"; a negative time counts as zero.
     */
    public static String formatTime(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
