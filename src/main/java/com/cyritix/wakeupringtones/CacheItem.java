package com.cyritix.wakeupringtones;

/**
 * One entry of an audio cache map: where the downloaded copy of a remote sound lives and what is
 * happening to it.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One instance is returned for every miss, so a change to its public fields would show up in
     * every later lookup that gets it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String filePath = "";
    public int size;
    public Status status = Status.NONE;

    /**
     * The shared item returned for a key that is not in a map. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
