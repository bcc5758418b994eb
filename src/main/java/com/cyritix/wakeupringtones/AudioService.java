package com.cyritix.wakeupringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays the sounds of a playlist, one at a time, and reports what it does through local
 * broadcasts. It is started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound by
 * the activities that show the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    private static final String ACTION_PLAY = "com.cyritix.wakeupringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyritix.wakeupringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyritix.wakeupringtones.audio.action.STOP";
    private static final String ACTION_NEXT = "com.cyritix.wakeupringtones.audio.action.NEXT";
    private static final String ACTION_PREVIOUS =
            "com.cyritix.wakeupringtones.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED =
            "com.cyritix.wakeupringtones.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.cyritix.wakeupringtones.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.cyritix.wakeupringtones.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.cyritix.wakeupringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.cyritix.wakeupringtones.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.cyritix.wakeupringtones.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.cyritix.wakeupringtones.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.cyritix.wakeupringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION =
            "com.cyritix.wakeupringtones.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.cyritix.wakeupringtones.extra.ERROR_MESSAGE";

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final int PLAYER_TYPE = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The running service, for the playlist manager's static calls; null when there is none.
     */
    private static volatile AudioService instance;

    /**
     * Set by the clients; the service itself does not read it.
     */
    public int autoStartMode;

    /**
     * Commands, player callbacks, playlist swaps and position updates all run on the main looper,
     * so the fields below are used from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.STOPPED;
    private boolean streaming;
    private boolean autoResume;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            // The runnable reposts itself every second. setState removes it before every change,
            // so only one chain runs at a time.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /**
     * Called from the playlist manager's worker thread with a playlist it has loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /**
     * Called from the playlist manager's worker thread with a playlist it has expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * On the main thread, a running service that holds the same playlist swaps to the new copy,
     * which keeps the service's current index when that index exists in it.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        // The swap is posted to the main thread so it does not race the commands and player
        // callbacks that read playlist there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // When no service is running or it holds a different playlist, the new copy is
                // ignored.
                if (service == null || service.playlist == null
                        || !service.playlist.isSameAs(newPlaylist)) {
                    return;
                }
                final int index = service.playlist.getCurrentIndex();
                // An index outside the new copy leaves the copy's own current index in place.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                service.playlist = newPlaylist;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points to this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index extra means -1, which play reads as the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            resetPlayer();
            // stopSelf does not destroy the service while clients are still bound to it.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // Play only runs when next returns true; otherwise the current track keeps its state.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // NOT_STICKY means a killed service is not restarted; a client has to send PLAY again.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the playlist; a sound already loaded goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When set, a track started again at the playlist's current index continues from the
     * playlist's resume state instead of from the beginning.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The position a paused track resumes from, in milliseconds; -1 when there is none.
     */
    public int getResumeState() {
        return playlist != null ? playlist.resumeState : -1;
    }

    /**
     * The sound loaded in the player, or null when nothing is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the loaded sound, in milliseconds; -1 when it is not playing or paused.
     */
    public int getCurrentPosition() {
        // The player is read only in PLAYING or PAUSED, the states in which one is loaded.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * True from the moment a sound is asked to play, while it is still being prepared.
     */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    /**
     * True when the loaded sound plays from its address rather than from the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Stops and releases the player, so nothing is loaded and the state is STOPPED.
     */
    public void resetPlayer() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        if (playlist != null) {
            // Setting -1 drops the saved position, so the next play starts from the beginning.
            playlist.resumeState = -1;
        }
        setState(State.STOPPED);
        broadcastTrackChanged();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        if (playlist != null) {
            // A saved position is applied once and then cleared; a position of 0 needs no seek.
            if (playlist.resumeState > 0) {
                mp.seekTo(playlist.resumeState);
            }
            playlist.resumeState = -1;
        }
        mp.start();
        setState(State.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track advances with AUTOMATIC. When next returns false, playback stops and
        // the player is released.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            resetPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(R.string.audio_error_playing, currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Plays the item at index of the playlist (-1: the current one, or the first when there is
     * none). The item already loaded and paused is resumed instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a playlist with no current index (below 0) plays item 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resuming the same paused item keeps its position without reloading. equals compares
        // every field, so an item that changed in a swapped playlist is loaded anew.
        if (state == State.PAUSED && item.equals(currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            playlist.resumeState = -1;
            setState(State.PLAYING);
            return;
        }
        // The saved position survives only when autoResume is set and the current index is
        // replayed; onPrepared then seeks to it.
        if (!autoResume || !playlist.isCurrentIndex(index)) {
            playlist.resumeState = -1;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so only one player exists at a
        // time.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        currentItem = item;
        streaming = false;
        try {
            if (item.isAsset()) {
                // For example, folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3".
                final String path = TextUtils.isEmpty(playlist.folder)
                        ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor may be closed once setDataSource returns. The offset and length
                // select the asset inside the APK.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            } else {
                final AudioCacheMap cacheMap = AudioCacheService.getMap(CACHE_FILE);
                // A cached copy plays from its file. Anything else streams from the address, and
                // isStreaming then reports true.
                if (cacheMap != null && cacheMap.isItemCached(item.uri)) {
                    player.setDataSource(cacheMap.getItemPath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (FileNotFoundException e) {
            // Any failure to set the source stops playback and broadcasts an error naming the
            // item's title.
            fail(R.string.audio_error_not_found, item);
            return;
        } catch (IOException | IllegalArgumentException e) {
            fail(R.string.audio_error_playing, item);
            return;
        }
        // Preparing asynchronously keeps the main thread from blocking on a stream; onPrepared
        // starts playback.
        player.prepareAsync();
        // PREPARING already counts as playing for isPlaying.
        setState(State.PREPARING);
        broadcastTrackChanged();
    }

    private void pause() {
        if (state != State.PLAYING) {
            return;
        }
        player.pause();
        if (playlist != null) {
            // The position is kept so that a later reload of the same index with autoResume
            // continues from here.
            playlist.resumeState = player.getCurrentPosition();
        }
        setState(State.PAUSED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops playback and tells the clients why the item can't be played.
     */
    private void fail(int messageId, AudioItem item) {
        // Resetting first means clients get STOPPED and TRACK_CHANGED before the error message.
        resetPlayer();
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(messageId, item.title));
        send(intent);
    }

    /**
     * Records the state and broadcasts it with the position; the position is also broadcast
     * every second while playing.
     */
    private void setState(State newState) {
        state = newState;
        // Removing the pending update before any change keeps a second chain of position updates
        // from starting.
        handler.removeCallbacks(positionUpdater);
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        send(intent);
        if (state == State.PLAYING) {
            // run() broadcasts now and schedules the next update one second later.
            positionUpdater.run();
        } else {
            broadcastPosition();
        }
    }

    private void broadcastPosition() {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The -1 reported while stopped or preparing is broadcast as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getCurrentPosition(), 0));
        send(intent);
    }

    private void broadcastTrackChanged() {
        // TRACK_CHANGED is sent before NOW_PLAYING_TEXT_CHANGED, and neither carries extras.
        send(newBroadcast(BROADCAST_TRACK_CHANGED));
        send(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
