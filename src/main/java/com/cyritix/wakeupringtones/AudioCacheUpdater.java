package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, run in the foreground, that records a finished download in the audio cache
 * file it was started for, when that file is not the one AudioCacheService has open, and
 * broadcasts the result.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * The flag of the request in progress, so that onDestroy can cancel it from the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onDestroy() {
        Cancellable flag = cancellable;
        if (flag != null) {
            flag.cancel();
        }
        stopForeground(true);

        super.onDestroy();
    }

    /**
     * SET_DOWNLOADED marks the key as downloaded to the path in the map of the file: the one
     * registered with AudioCacheService, else the one read from the file, or a new one when there
     * is no file yet. The map is then saved to the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.cyritix.wakeupringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFile = intent.getStringExtra("com.cyritix.wakeupringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyritix.wakeupringtones.extra.KEY");
        String path = intent.getStringExtra("com.cyritix.wakeupringtones.extra.PATH");

        Cancellable flag = new CancelFlag();
        cancellable = flag;

        String result = "ERROR";
        try {
            // A registered map is changed in place, so the open service sees the change at once.
            // Otherwise a private map is loaded from the file, changed and saved.
            AudioCacheMap map = AudioCacheService.getMap(cacheFile);
            if (map == null) {
                // This short-lived map has no delete listener, so it reports no deletes.
                map = new AudioCacheMap(AudioCacheService.getCacheLocation(), null);
                try {
                    // Any other IOException, such as a file that is not an audio cache, ends the
                    // request with ERROR and leaves the file unchanged.
                    map.load(this, cacheFile, flag);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map is saved as its first content.
                }
            }
            // A cancel during the load skips the change, so a partly read map is never saved over
            // the file.
            if (!flag.isCancelled()) {
                // Path, flag and status are set in three separately locked steps, so a reader in
                // between can see a half-updated item. The status comes last, so its listener
                // fires after the path and flag are set.
                map.setItemPath(key, path);
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, cacheFile, flag);
            }
            // CANCELLED also covers a cancel that arrived after the save began writing, in which
            // case the file already holds the update.
            result = flag.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        cancellable = null;

        Intent broadcast = new Intent("com.cyritix.wakeupringtones.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, including the cache file name, and then KEY and
        // PATH are set again.
        broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.KEY", key);
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
}
