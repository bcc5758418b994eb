package com.cyritix.wakeupringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it can't be had here, so no ad is loaded or shown.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void refresh() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }
}
