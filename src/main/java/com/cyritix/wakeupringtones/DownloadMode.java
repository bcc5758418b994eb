package com.cyritix.wakeupringtones;

/**
 * Whether remote sounds are played from their address or downloaded first.
 */
public enum DownloadMode {
    /**
     * STREAM plays a sound from its remote address with no local copy.
     */
    STREAM,
    DOWNLOAD
}
