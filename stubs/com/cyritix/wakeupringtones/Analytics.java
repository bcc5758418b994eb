package com.cyritix.wakeupringtones;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to: it can't be had here, so events only go
 * to the log.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
