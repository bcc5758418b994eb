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
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return TrackInfo.empty();
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            final String title =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.length() > 0) {
                return new TrackInfo(title);
            }
        } catch (Exception e) {
            // Unreadable metadata means no info.
        } finally {
            release(retriever);
        }
        return TrackInfo.empty();
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Newer SDKs declare an IOException; nothing more to do.
        }
    }
}
