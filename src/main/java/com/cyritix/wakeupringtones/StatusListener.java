package com.cyritix.wakeupringtones;

/**
 * Told of every status change of an item of an audio cache map.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
