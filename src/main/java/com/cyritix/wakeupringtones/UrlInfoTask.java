package com.cyritix.wakeupringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title from the metadata of a sound at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // Unreadable metadata means no info.
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
