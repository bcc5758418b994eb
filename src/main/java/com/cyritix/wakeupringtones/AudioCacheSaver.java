package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An IntentService, run in the foreground, that saves the audio cache map registered under a file
 * name to that file on its worker thread and broadcasts the result.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * The flag of the request in progress, so that onDestroy can cancel it from the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be saving. The cancel
        // leaves the file untouched if the save has not started writing.
        Cancellable flag = cancellable;
        if (flag != null) {
            flag.cancel();
        }
        // Passing true also removes the notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");

        // Each request gets a fresh flag, so a cancel for one request does not carry over to the
        // next.
        Cancellable flag = new CancelFlag();
        cancellable = flag;

        // The result stays ERROR when no map is registered under the name or the save throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                map.save(this, filename, flag);
                // A save cancelled before writing reports CANCELLED, and the file keeps its
                // earlier content.
                result = flag.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cancellable = null;

        // The result becomes the action suffix (broadcast.SAVED, .CANCELLED or .ERROR), with the
        // file name as an extra.
        Intent broadcast = new Intent("com.cyritix.wakeupringtones.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
