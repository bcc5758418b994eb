package com.cyritix.wakeupringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The download mode the user chose, STREAM when none is stored.
     */
    public static DownloadMode getDownloadMode(Context context) {
        return DownloadMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_mode", DownloadMode.STREAM.name()));
    }
}
