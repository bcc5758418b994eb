package com.cyritix.wakeupringtones;

/**
 * What a track info lookup found: a stream's listener statistics and the song title.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    /**
     * Non-zero when the stream is online.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;

    private final String songTitle;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared instance that stands for "nothing found"; callers compare against it by
     * reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
