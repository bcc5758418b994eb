/*
 * Loads an audio cache map from a named file on the worker thread, registers it with
 * AudioCacheService and reports the outcome through a local broadcast that echoes the request's
 * extras. The broadcast action is LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A cancel intent is
 * seen in onStartCommand on the main thread, where it flags the current load's cancellable.
 * onDestroy flags it as well. The worker thread reads the same field.
 */
package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads an audio cache map from a file on its
 * worker thread and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both use
     * it; it is null until the first load starts.
     */
    private volatile Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled, because every path of onHandleIntent that handles a
        // load ends in a broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled when it arrived; its queued copy only lets the service stop.
        if ("com.cyritix.wakeupringtones.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FILENAME");

        Intent broadcast;

        // A missing or empty filename fails at once with ERROR; the request's extras are copied
        // only when there are any.
        if (filename == null || filename.length() <= 0) {
            broadcast = new Intent();
            broadcast.setAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.ERROR");
            broadcast.addCategory("android.intent.category.DEFAULT");

            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }

            broadcastManager.sendBroadcast(broadcast);
            return;
        }

        // Each request gets its own flag, so a cancel that marked an earlier request's flag does
        // not stop this one.
        cancellable = new com.cyritix.wakeupringtones.CancelFlag();

        try {
            AudioCacheMap map = new AudioCacheMap(
                AudioCacheService.getCacheLocation(), null);

            map.load(this, filename, cancellable);

            // Checked after load returns, so a load cancelled while running reports CANCELLED and
            // its map is never registered.
            if (cancellable.isCancelled()) {
                broadcast = new Intent();
                broadcast.setAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.CANCELLED");
                broadcast.addCategory("android.intent.category.DEFAULT");

                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }

                broadcast.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            AudioCacheService.registerMap(filename, map);

            broadcast = new Intent();
            broadcast.setAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");

            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }

            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (FileNotFoundException fe) {
            broadcast = new Intent();
            broadcast.setAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcast.addCategory("android.intent.category.DEFAULT");

            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }

            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after some other IOException.
        broadcast = new Intent();
        broadcast.setAction("com.cyritix.wakeupringtones.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");

        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here, as it arrives, so it can flag a load already running on
            // the worker thread. The intent is still queued, and onHandleIntent then skips it.
            if (action != null && action.equals("com.cyritix.wakeupringtones.AudioCacheLoader.action.CANCEL")) {
                if (cancellable != null) {
                    cancellable.cancel();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
