/*
 * Operations on the audio cache keyed by source URI: setting an item's size, cached flag and
 * status, starting a download or deletion, and looking up items, their paths, names and the cache
 * folder.
 */
package com.cyritix.wakeupringtones;

import android.app.PendingIntent;

/**
 * What a client of the audio cache may ask of it.
 */
public interface AudioCacheController {
    void setItemValue(String key, int value);

    void setItemValue(String key, int size, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status value);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);
}
