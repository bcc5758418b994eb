package com.cyritix.wakeupringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info. The listener hears the result on the main thread,
 * unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfoComplete(TrackInfo info);
    }

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The title tag of the sound the retriever was given, as its info, or TrackInfo.empty() when
     * there is none.
     */
    static TrackInfo readTitle(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && title.length() > 0 ? new TrackInfo(title) : TrackInfo.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Newer SDKs declare an IOException; nothing more to do.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled()) {
            listener.onTrackInfoComplete(info);
        }
    }
}
