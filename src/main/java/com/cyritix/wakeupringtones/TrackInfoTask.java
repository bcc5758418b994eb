package com.cyritix.wakeupringtones;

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

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled()) {
            listener.onTrackInfoComplete(info);
        }
    }
}
