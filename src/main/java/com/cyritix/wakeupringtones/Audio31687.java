/*
 * Shows a list of bundled audio tracks, plays them through a bound audio service, and lets the
 * user set a track as ringtone, notification or alarm sound, share it, or manage its cached copy.
 * The playlist comes from one of two places. It is either built at once from four parallel
 * resource arrays, or requested from a separate playlist manager service that loads, expands or
 * saves it and reports back through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers the three receivers, and onStop undoes all of
 * that; the connection callbacks reconcile the activity's playlist with the service's and start
 * any pending auto-play. Setting a sound passes through write-settings and storage permission
 * steps, with pendingRequestCode and pendingTrackIndex carrying the request across dialogs and
 * result callbacks. Track info uses two managed dialogs: dialog 3 starts a background fetch, and
 * showTrackInfo stores the result in fields that fill dialog 2.
 */
package com.cyritix.wakeupringtones;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio31687 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

  /**
   * Assigned from the binder in audioConnection.onServiceConnected and cleared in onDestroy; until
   * the bind completes it is null, so every use in this class checks it first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * The playlist shown by the adapter. It is replaced by manager broadcasts, or by the service's
   * own instance when the two match, so that both sides share one current index.
   */
  private Playlist playlist;
  private AudioCacheController cacheController;

  /**
   * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog; onSaveInstanceState
   * reads its scroll view to keep the reader's place.
   */
  private View trackInfoView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarColor;
  /**
   * -1 means not fetched yet; onCreate fills it once and it is later passed to AppUtils.getAppName
   * when building share text.
   */
  int defaultColor = -1;
  /**
   * Saved and restored through the instance bundle together with the trackInfo strings below, so
   * that a recreated activity reopens dialog 2 with the same text and scroll offset.
   */
  int trackInfoScrollY; // So we can restore it in onSaveInstanceState()
  /**
   * Each trackInfo string feeds one section of dialog 2, and onPrepareDialog hides any section
   * whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
  /**
   * Item whose info is being fetched. It is set before showDialog(3), cleared by showTrackInfo or
   * by cancelling, and saved as a parcelable so a recreated activity re-enters the fetch path.
   */
  AudioItem pendingItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Stream address compared by isNewBadHtml: a live stream whose uri equals this value skips the
   * network fetch and shows empty info. A stream fetch that completes sets it back to null.
   */
  volatile String lastBadHtml;
  /**
   * Last text passed to setTrackTitle, kept so the title line can be restored from the bundle in
   * onCreate.
   */
  private String statusText;
  /**
   * -1 means no ringtone request is pending. Both values are set before any permission dialog and
   * reset on decline, cancel, or once the request has been handled.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex  = -1;
  private DownloadMode downloadMode = DownloadMode.STREAM;
  /**
   * One toast reused by setRepeatMode, so a new message replaces the visible one rather than
   * queueing behind it.
   */
  private Toast toast = null;

  private int unsetValueA = -536870913;

  private int unsetValueB = -536870913;

  /**
   * Together with serviceStartRequested this keeps the audio service from being bound twice:
   * onStart binds only when both are false, playTrack marks a start request, and onStop resets
   * both.
   */
  private boolean serviceBound                  = false;
  private boolean serviceStartRequested         = false;
  /**
   * Each receiver is non-null exactly while it is registered with broadcastManager; onStart
   * creates and registers, and onStop unregisters and nulls.
   */
  private AudioServiceReceiver      audioServiceReceiver;
  private SetRingtoneReceiver      setRingtoneReceiver;
  private PlaylistManagerReceiver   playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;
  /**
   * True when the playlist goes through the playlist manager; decides whether onCreate and
   * onRestart load or expand it and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Reset in onCreate and consumed by onServiceConnected or refreshAdapter, which play track 0
   * when it is set and no explicit autoPlayIndex is waiting.
   */
  private boolean autoPlayPending;
  /**
   * Set while the instance is being retained across a configuration change, so onDestroy and
   * onUserLeaveHint do not stop playback; onPause clears it again.
   */
  private boolean retainingInstance;
  /**
   * These four flags gate both the context menu entries in onItemContextMenu and their handling in
   * onContextItemSelected.
   */
  private boolean allowRingtone                 = true;
  private boolean allowNotification             = true;
  private boolean allowAlarm                    = true;
  private boolean allowShare                    = true;
  private static boolean firstRun               = true;

  private boolean showShareAction               = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu is created, and also null when the refresh entry is removed;
   * showRefreshAction and hideRefreshAction swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set this to true if the refresh action needs to be shown when we create it
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh entry stays in the options menu; set for expandable playlists and saved in
   * the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible. The dialog's OK and cancel listeners clear it, and
   * onCreate uses it to force an immediate playlist reload.
   */
  boolean showingTrackInfo;
  private boolean blinkVisible                  = false;
  /**
   * Created when the activity is constructed, so posted runnables run on the main thread;
   * showTrackInfo and onPrepareDialog use it for dialog work.
   */
  private final Handler mainHandler             = new Handler();
  /**
   * Rotation recorded in onCreate. onPause compares it with the current rotation to tell a screen
   * rotation from leaving the screen.
   */
  private int displayRotation                   = -1; // unknown
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
   * once, as soon as both the service and the playlist are present, then reset to -1.
   */
  private int autoPlayIndex                     = -1;

  /**
   * Registered in onStart for the result broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    } // ctor

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.cyritix.wakeupringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.cyritix.wakeupringtones.SetRingtoneService.ERROR".equals(action)) {
      } // BROADCAST_ERROR
    }
  } // class SetRingtoneReceiver

  // ============================================================================================
  // AudioCacheServiceReceiver
  // ============================================================================================
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    } // ctor

    @Override
    public void onReceive(Context context, Intent intent) {
    } // onReceive

  } // class AudioCacheServiceReceiver

  // ============================================================================================
  // PlaylistManagerReceiver
  // ============================================================================================
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is adopted, a missing
     * saved copy triggers an expansion from resources, and an expansion error stops the refresh
     * spinner.
     */
    public PlaylistManagerReceiver() {
    } // ctor

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // shouldPlay is decided before playlist is replaced, because isSameAs must compare the
        // service's playlist with the one the activity had until now.
        boolean shouldPlay = false;
        if (audioService != null) {
          // If the audio service has no playlist or is playing this one, hand it the loaded one
          final Playlist servicePlaylist = audioService.getPlaylist();
          shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        // Modes are read before the swap so the loaded playlist takes the user's current repeat
        // and shuffle settings rather than whatever was stored with it.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio31687_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // setPlaylistFromManager already hands the playlist to the service when one is bound;
          // refreshAdapter then shows it and may start a pending auto-play.
          setPlaylistFromManager(playlist);
          refreshAdapter();
          // Writes the adopted playlist back through the manager so the saved copy carries the
          // current modes.
          savePlaylist();
          // shouldPlay can only be true when audioService was non-null above, so the service calls
          // below are reached only with a service present.
          if (shouldPlay) {
            audioService.setPlaylist(playlist);
            audioService.autoStartMode = 1;
          } // should play
        } // got loadedPlaylist
      } else if ("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy exists, so the playlist is rebuilt from the resource arrays;
        // expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED or ERROR arrives.
        expandPlaylist();
      } else if ("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean shouldPlay = false;
        if (audioService != null) {
          // If the audio service has no playlist or is playing this one, hand it the expanded one
          final Playlist servicePlaylist = audioService.getPlaylist();
          shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio31687_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistFromManager(playlist);
          refreshAdapter();
          if (shouldPlay) {
            audioService.setPlaylist(playlist);
            audioService.autoStartMode = 1;
          } // should play
        } // got loadedPlaylist
        // Expansion has finished, whether or not a playlist was obtained, so the spinner started
        // by expandPlaylist is cleared here.
        hideRefreshAction();
      } else if ("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException if the status extra is not the name of a
          // LoadStatus constant.
          final LoadStatus loadStatus = LoadStatus.valueOf(status);
          switch (loadStatus) {
            case ERROR_EXPANDING:
              // If refreshing, hide the 'working' indicator
              hideRefreshAction();
              break;
            default:
              break;
          } // switch (loadStatus)
        } // have loadStatus
      } // BROADCAST_ERROR
    } // onReceive
  } // class PlaylistManagerReceiver

  // ============================================================================================
  // PlaylistAdapter.ItemClickListener
  // ============================================================================================
  @Override public void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored before any playlist index
    // is changed.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio31687");
  } // onItemClick

  // ============================================================================================
  // PlaylistAdapter.ItemContextMenuListener
  // ============================================================================================
  @Override public void onItemContextMenu(final ContextMenu menu, final int position) {
    // Entries use the track position as item id and a group id that selects the action: 1
    // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on these same
    // group ids.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        } // if (audioItem == null)
        // The ringtone entry is offered only when hasTelephony reports a phone radio; the other
        // sound types need no phone.
        if (allowRingtone && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      } // if have audioItem .. else
    } // if playlist != null
  } // onItemContextMenu

  /**
   * Finishes an info fetch. It drops the task and pending item so a later save will not restart
   * the fetch, then on the main thread closes the progress dialog, fills the trackInfo fields and
   * opens dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info) {
    infoTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3); // Getting info
          String statusInfo = "";
          // TrackInfo.empty() is compared by reference, so only that exact instance counts as "no
          // info"; any other result contributes stream status lines.
          if (info != null && info != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // When the server reports a song, it is appended after a blank line; with item title
            // "Wake" and song "Chimes" the heading becomes "Wake", a blank line, then "Chimes".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator +
                  info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status field is shown as online, zero as offline; the listener counts and
            // bitrate follow, one per line.
            final String online = getString((info.status != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            statusInfo = online + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          // Only stream status and description come from this path, so artist, album and year are
          // cleared and their sections are hidden by onPrepareDialog.
          trackInfoShoutcast = statusInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which copies these fields into the dialog
          // view, so the fields must be set before this call.
          showDialog(2);
          isNewBadHtml(item.uri);
        } // run()
      }); // post()
    } // if (mainHandler != null)
  } // showTrackInfo()

  // ============================================================================================
  // AudioServiceReceiver
  // ============================================================================================
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    } // ctor

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about a playlist other than the activity's own are ignored, so the rows and
      // seek bar reflect only this playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.cyritix.wakeupringtones.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.cyritix.wakeupringtones.extra.STATE");
        intent.getIntExtra("com.cyritix.wakeupringtones.extra.PLAYER_TYPE", 0);
        // Rows draw their play state from the service, so the whole list is redrawn when the state
        // changes.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.cyritix.wakeupringtones.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position value drives the seek bar and, formatted by TimeUtils.formatTime,
          // the elapsed-time label.
          final int pos = intent.getIntExtra("com.cyritix.wakeupringtones.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeUtils.formatTime(pos));
        }
      } else if ("com.cyritix.wakeupringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.cyritix.wakeupringtones.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.cyritix.wakeupringtones.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.cyritix.wakeupringtones.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The service's error text replaces the track title and, via setTrackTitle, is kept in
          // statusText for the bundle.
          setTrackTitle(errorMessage);
        }
      } // ERROR
    } // onReceive
  } // class AudioServiceReceiver

  /**
   * Connection for the audio service. It caches the service object and reconciles the service's
   * playlist with this activity's before starting any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName service, IBinder binder) {
      // cast the IBinder to the service class and get a service object from it
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // Nothing is reconciled while playlist is still null, as when the manager has not answered
      // yet; PlaylistManagerReceiver hands the playlist over later.
      if (playlist != null) {
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          // When the service already holds a matching non-empty playlist, the activity and adapter
          // switch to the service's instance so both share its current index; a non-matching
          // playlist is left alone.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // The audio service has a playlist.
            // Is it the same one we get from the PlaylistManager?
            if (playlist.isSameAs(servicePlaylist)) {
              // Yes, so we will use it
              playlist = servicePlaylist;
              audioService.autoStartMode = 1;
              audioService.setAutoResume(false);
              final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(servicePlaylist);
              }
            } // ids match
          } else {
            // The audio service has no playlist tied to it. It's time
            // to tell it about ours.
            audioService.setPlaylist(playlist);
            // With no playlist, or an empty one, in the service, the activity's playlist is
            // installed instead.
            audioService.autoStartMode = 1;
            audioService.setAutoResume(false);
          }
          // An explicit autoPlayIndex takes precedence over autoPlayPending, and both are cleared
          // so the auto-play happens only once.
          if (autoPlayIndex >= 0) {
            playTrack(autoPlayIndex);
            autoPlayIndex = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          } // autoPlayPending
        } // if (audioService != null)
      } // if (playlist != null)
    } // onServiceConnected()
    @Override
    public void onServiceDisconnected(ComponentName service) {
      // Only the bound flag is reset; audioService keeps its last reference until onDestroy clears
      // it.
      serviceBound = false;
    } // onServiceDisconnected()
  }; // ServiceConnection audioConnection

  /**
   * Connection for the cache service. It points the service at the shared cache file, merges this
   * activity's own cache file into it, and starts a CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName service, IBinder binder) {
      // cast the IBinder to the service class and get a service object from it
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // Switch the service to the shared cache file, saving the one it had open
      final String cacheFilename = "audio_cache.dat";
      // The service is switched to the shared file in three cases: with no cache map loaded it
      // switches at once; with no current file it switches passing true; with another file open it
      // saves and closes that one first. Nothing happens if it is already current.
      if (cacheFilename.length() > 0) {
        if (audioCacheService.cacheMap != null) {
          if (!cacheFilename.equals(audioCacheService.currentCacheFile)) {
            if (audioCacheService.currentCacheFile == null || audioCacheService.currentCacheFile.length() <= 0) {
              audioCacheService.switchCurrentFile(cacheFilename, true);
            } else {
              audioCacheService.save(audioCacheService.currentCacheFile);
              audioCacheService.closeCache(audioCacheService.currentCacheFile);
              audioCacheService.switchCurrentFile(cacheFilename, false);
            }
          }
        } else {
          audioCacheService.switchCurrentFile(cacheFilename, false);
        }
      }
      // Merge this activity's own cache file into the shared one
      final String activityCacheFilename = "Audio31687_cache.dat";
      // The activity's own cache file is merged only if the service reports it as found and it is
      // not already the current file; the loader service merges and then deletes it.
      if (activityCacheFilename.length() > 0
          && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
          && !activityCacheFilename.equals(audioCacheService.currentCacheFile)) {
        final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
        intent.putExtra("com.cyritix.wakeupringtones.extra.FILENAME", activityCacheFilename);
        intent.putExtra("com.cyritix.wakeupringtones.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(intent);
      }
      // A fresh sync task runs on each connection; onStop cancels it, and its result redraws the
      // list when any cache state changed.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio31687.this;
      cacheSyncTask.execute();
    } // onServiceConnected()
    @Override
    public void onServiceDisconnected(ComponentName service) {
      cacheBound = false;
      cacheController = null;
    } // onServiceDisconnected()
  }; // ServiceConnection cacheConnection

  /**
   * Each run toggles the elapsed-time label; blinkVisible starts false, so the first run hides the
   * label and the next one shows it again.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    } // run()
  }); // blinkHelper


  // ============================================================================================
  // onBackPressed()
  // ============================================================================================
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  } // onBackPressed()

  // ============================================================================================
  // onRestart()
  // ============================================================================================
  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to a stopped activity re-checks the manager's recorded status: EXPANDED leads to
    // a new expansion, SAVED to a reload, any other status to nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      final LoadStatus status = Audio31687_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == LoadStatus.SAVED) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved copy up to one day old is accepted.
        loadPlaylist(24 * 60 * 60 * 1000);
      } // EXPANDED/SAVED
    } // if (playlistExpandable)
  } // onRestart()

  // ============================================================================================
  // onCreate()
  // ============================================================================================
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The broadcast manager must exist before onStart registers the receivers, which is why it is
    // obtained first.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio31687_activity_title);
    // Define our recycler view
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // defaultColor starts at -1, so this lookup runs on the first onCreate of each instance.
    if (defaultColor == -1) {
      defaultColor = AppUtils.getDefaultColor(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the track-info state, the status text and the menu flags saved by
    // onSaveInstanceState; all of it is skipped on a fresh start.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A dialog that was open, or a fetch that was pending, marks gettingTrackInfo so the
      // playlist is reloaded with a maximum age of zero below.
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      } // pendingItem
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      } // have statusText
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    final Intent intent = getIntent();
    if (intent != null) {
      // "AutoPlayTrack" names a track to start once the service and playlist are ready; -1 means
      // none.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // ===========================================================
    // Load our playlist
    // ===========================================================
    autoPlayPending = false;
    // doLoadLocal stays true only for non-expandable playlists with no manager work in progress;
    // those are built directly from the resource arrays.
    boolean doLoadLocal = true;
    // The manager is still loading or expanding for an earlier instance, so no load is started
    // here. The activity waits for its broadcasts or finds it still expanding.
    if (Audio31687_PlaylistManager.isLoadingOrExpanding(this)) {
      doLoadLocal = false;
      // On a fresh start the flags are worked out here; after recreation they were already
      // restored from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      if (Audio31687_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      } // isExpanding()
    } else {
      // Expandable playlists are always requested from the manager; loadPlaylist answers with
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        doLoadLocal = false;
        needRefreshAction = true;
        long maxAgeMillisecs = 24 * 60 * 60 * 1000; // default 1 day
        // An open or pending info dialog forces a reload, since a maximum age of 0 accepts no
        // saved copy.
        if (showingTrackInfo || gettingTrackInfo) {
          maxAgeMillisecs = 0; // reload now
        } // force load
        loadPlaylist(maxAgeMillisecs);
      } // if (playlistExpandable) {
    } // if (Audio31687_PlaylistManager.isLoadingOrExpanding(this)) {
    if (doLoadLocal) {
      // Build the playlist straight from the resource arrays
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      // The name, ordering, modes and id match the ones expandPlaylist gives the manager, so a
      // locally built playlist and a manager-built one describe the same list.
      expander.name = "Audio31687/playlist_0";
      expander.state = Playlist.PlaylistExpander.State.STARTED;
      final Resources resources = getResources();
      final String[] fileList = resources.getStringArray(R.array.Audio31687_track_files);
      final String[] titleList = resources.getStringArray(R.array.Audio31687_track_titles);
      final String[] descriptionList = resources.getStringArray(R.array.Audio31687_track_descriptions);
      final String[] typeList = resources.getStringArray(R.array.Audio31687_track_types);
      expander.items = null;

      expander.state = Playlist.PlaylistExpander.State.STARTED;
      // The labelled block lets a cancellation jump past the timestamp and COMPLETED state.
      expand: {
        // The four arrays must all be present and of equal length; otherwise items stays null but
        // the expander is still marked completed.
        if (fileList != null && titleList != null && descriptionList != null &&
            typeList != null && fileList.length == titleList.length &&
            fileList.length == descriptionList.length &&
            fileList.length == typeList.length) {
          expander.items = new ArrayList<>(fileList.length);
          for (int i = 0, cnt = fileList.length; i < cnt; ++i) {
            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
              break expand; // cancelled
            }
            final String file = fileList[i];
            // valueOf throws IllegalArgumentException if a type string is not an AudioItem.Type
            // constant name.
            final AudioItem.Type type = AudioItem.Type.valueOf(typeList[i]);
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = file;
            builder.title = titleList[i];
            builder.description = descriptionList[i];
            builder.type = type;
            final AudioItem item = builder.build();
            expander.items.add(item);
          } // for (each file)
        } // if lists are good
        // Timestamp and COMPLETED are set even when the arrays did not match, so the result is a
        // finished playlist with no items.
        expander.timestamp = System.currentTimeMillis();
        expander.state = Playlist.PlaylistExpander.State.COMPLETED;
      } // expand

      expander.ordering = Playlist.Ordering.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      // The id is this class's name, so every instance of this activity builds the same id.
      expander.id =  getClass().getName();
      playlist = expander.build();
      refreshAdapter();
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ll = findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, ll);
    // The rotation at creation is the baseline onPause uses to tell a rotation from leaving.
    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    } // display != null
  } // onCreate()

  // ============================================================================================
  // onSaveInstanceState()
  // ============================================================================================
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A pending item is saved only while a fetch is running; onCreate treats its presence as a
    // fetch in progress.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while dialog 2 is showing; otherwise no offset is written and
    // onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      } // view != null
    } // showingTrackInfo
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  } // onSaveInstanceState(Bundle)

  // ============================================================================================
  // onRestoreInstanceState()
  // ============================================================================================
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  } // onRestoreInstanceState()

  // ============================================================================================
  // onToolbarSwatchReady()
  // ============================================================================================
  @Override
  protected void onToolbarSwatchReady(int bestSwatchColor, int bestSwatchTitleTextColor) {
    // -1 means no swatch colour was found, and the previous toolbarColor is kept.
    if (bestSwatchColor != -1) {
      toolbarColor = bestSwatchColor;
    }
  } // onToolbarSwatchReady()

  // ============================================================================================
  // onRetainCustomNonConfigurationInstance()
  // ============================================================================================
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is in progress, so onDestroy and onUserLeaveHint do not
    // stop playback.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  } // onRetainCustomNonConfigurationInstance

  // ============================================================================================
  // Set the current time
  // ============================================================================================
  private void setTimeText(String text) {
    // The view is looked up lazily and cached; a null result leaves the label unchanged.
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  } // setTimeText()

  /**
   * Polls the service for its position and reposts itself on the seek bar every 1000 ms while the
   * service is playing; it stops when playback stops or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar == null) {
          return;
        }
        final int pos = audioService.getCurrentPosition();
        // The service reports -1 when it has no position, and the label then shows "0:00".
        if (pos != -1) {
          seekBar.setProgress(pos);
          setTimeText(TimeUtils.formatTime(pos));
        } else {
          seekBar.setProgress(pos);
          setTimeText("0:00");
        } // if (pos != -1)
        // Keep updating every second while playing
        if (audioService.isPlaying()) {
          // Posting through the seek bar ties the next update to that view; onStop nulls seekBar,
          // and the next run then returns early.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } // if (audioService != null)
    } // run()
  }; // progressUpdater

  // ============================================================================================
  // Display the track name and status
  // ============================================================================================
  private void setTrackTitle(String text) {
    // The text is stored before any view lookup, so it is saved even when the title view is not
    // found.
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  } // setTrackTitle()

  // ============================================================================================
  // showPermissionDialog()
  // ============================================================================================
  private void showPermissionDialog(
      String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener that switches on the button id; cancelling the dialog goes
    // to the separate cancel listener.
    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).
        setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  } // showPermissionDialog()

  // ============================================================================================
  // requestSettingsPermission()
  // ============================================================================================
  private void requestSettingsPermission(final int requestCode, final int trackIndex) {
    // The request is stored before the dialog because the answer arrives later in onActivityResult
    // with request code 50, which resumes it from these fields.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final Intent settingsIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri opens the write-settings page for this app alone.
                settingsIntent.setData(Uri.parse("package:com.cyritix.wakeupringtones"));
                startActivityForResult(settingsIntent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
                break;
            } // switch (which)
          } // onClick
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
          }
        }   // cancel listener
    ); // showPermissionDialog
  } // requestSettingsPermission

  // ============================================================================================
  // requestStoragePermissionAndSet()
  // ============================================================================================
  private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
    // Stored first so the rationale dialog and onRequestPermissionsResult can still reach the
    // request after this method returns.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Without storage permission the method either explains and then asks, or asks directly; the
    // request code 1, 2 or 3 comes back to onRequestPermissionsResult. With permission the sound
    // is set at once.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored pendingRequestCode is used as the request code, so the result
                    // maps back to ringtone, notification or alarm.
                    ActivityCompat.requestPermissions(Audio31687.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                    break;
                } // switch (which)
              } // onClick
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
              }
            }   // cancel listener
        ); // showPermissionDialog
        return;
      }
      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      // Returning leaves the pending fields set for onRequestPermissionsResult to consume.
      return;
    } // if (!granted)
    // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
    // any other code sets nothing.
    switch (requestCode) {
      case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
      case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
      case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
      default: break;
    } // switch (requestCode)
    // The request has been handled, so the pending state is cleared.
    pendingRequestCode = -1;
    pendingTrackIndex  = -1;
  } // requestStoragePermissionAndSet()

  // ============================================================================================
  // setRepeatMode()
  // ============================================================================================
  private void setRepeatMode(final Playlist.RepeatMode repeatMode,
      final String message) {
    // Applies the mode to the service, the playlist and the shared preferences; getRepeatMode
    // reads the preference first, so the choice survives restarts.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // The preference file is shared with other screens using the same name, so a repeat mode
    // chosen here applies to them too.
    final SharedPreferences sharedPrefs = getSharedPreferences(
        "com.cyritix.wakeupringtones.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      final SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the new mode is on disk before the toast is shown.
        editor.commit();
      }
    }
    // Menu paths pass null and change the mode silently; the repeat indicator passes a message to
    // show.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  } // setRepeatMode()

  // ============================================================================================
  // buildTrackLabel()
  // ============================================================================================
  private String buildTrackLabel(final AudioItem nowPlaying) {
    // Builds share text for a track: the title, any album, artist and year in parentheses, and a
    // public uri; all of it is wrapped in the listening_to string.
    String trackLabel = "";
    if (nowPlaying != null) {
      trackLabel = nowPlaying.title;
      // Without a title the uri stands in, and metadata is not added.
      if (trackLabel == null || trackLabel.length() == 0) {
        if (nowPlaying.uri == null || nowPlaying.uri.length ( ) == 0) {
          trackLabel = "";
        } else {
          trackLabel = nowPlaying.uri;
        }
      } else {
        String album = nowPlaying.album;
        String artist = nowPlaying.artist;
        String year = nowPlaying.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        boolean hasMetadata = hasAlbum || hasArtist || hasYear;
        // Example: title "Wake", album "Dawn", artist "Band" gives "Wake (Dawn, Band)"; with only
        // an artist present it gives "Wake (Band)".
        if (hasMetadata) {
          trackLabel += " (";
          if (hasAlbum) {
            trackLabel += album;
            if (hasArtist) {
              trackLabel += ", " + artist;
            } // hasArtist
            if (hasYear) {
              trackLabel += ", " + year;
            } // album and artist, has year
          } else if (hasArtist) {
            trackLabel += artist;
            if (hasYear) {
              trackLabel += ", " + year;
            } // has artist, year
          } else if (hasYear) {
            trackLabel += year;
          } // album, artist, or just year
          trackLabel += ")";
        } // has album/artist/year
        // A public uri is appended after a space so the recipient can open the track.
        if (nowPlaying.hasPublicUri()) {
          if (trackLabel.length() > 0) {
            trackLabel += " ";
          }
          trackLabel += nowPlaying.uri;
        } // show the address too
      } // track has name
    } // nowPlaying != null
    // Formatting happens even for a null item, which yields listening_to with an empty argument.
    trackLabel = getString(R.string.listening_to, trackLabel);

    return trackLabel;
  } // buildTrackLabel()

  // ============================================================================================
  // setPlaylistFromManager()
  // Hands a freshly loaded playlist to the audio service, keeping the service's current track
  // selected when the playlists match.
  // ============================================================================================
  private void setPlaylistFromManager(final Playlist newPlaylist) {
    // Installs a newly loaded playlist in the service. When the service holds a different but
    // matching playlist, it first moves the new playlist's current index to the track the service
    // is on.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        final Playlist current = playlist;
        // The activity's playlist is compared with the service's field by field; when called from
        // the receiver, playlist already refers to newPlaylist.
        boolean samePlaylist;
        if (current == servicePlaylist) {
          samePlaylist = true;
        } else if (current != null) {
          samePlaylist = ObjectUtils.areEqual(servicePlaylist.title, current.title)
              && ObjectUtils.areEqual(servicePlaylist.id, current.id)
              && ObjectUtils.areEqual(servicePlaylist.ordering, current.ordering)
              && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
              && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
              && ObjectUtils.areEqual(servicePlaylist.description, current.description)
              && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
              && ObjectUtils.areEqual(servicePlaylist.expandedAt, current.expandedAt)
              && ObjectUtils.areEqual(servicePlaylist.items, current.items)
              && ObjectUtils.areEqual(servicePlaylist.name, current.name);
        } else {
          samePlaylist = false;
        }
        // A differing service playlist that isSameAs does not match belongs to some other list,
        // and the service is then left untouched.
        if (!samePlaylist) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when the item at that index is the service's
          // current item; otherwise the current item is searched for in the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Find the service's current track in the new playlist
            final AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null) {
              if (newPlaylist.items != null) {
                for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                  if (currentItem.equals(newPlaylist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              // With no equal item, the first item whose uri matches ignoring case is taken; for
              // example "Bell.MP3" matches "bell.mp3".
              if (index == -1) {
                final String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            } // currentItem != null
          }
          // An index still at -1 or out of range leaves the new playlist's own current index as it
          // is.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        } // !samePlaylist
        // The service's resume state carries over so playback can continue where it was.
        newPlaylist.resumeState = audioService.getResumeState();
      } // servicePlaylist != null
      // This point is reached also when the service had no playlist, which then simply receives
      // the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.autoStartMode = 1;
    }
  } // setPlaylistFromManager()

  // ============================================================================================
  // savePlaylist()
  // ============================================================================================
  private void savePlaylist() {
    // Asks the playlist manager to write the current playlist to the JSON file.
    final Intent intent = new Intent("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.SAVE", null,
        this, Audio31687_PlaylistManager.class);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.FILENAME", "Audio31687_playlist.json");

    // The manager takes the playlist from its static current slot, so that slot must be set before
    // startService.
    Audio31687_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  } // savePlaylist()

  // ============================================================================================
  // loadPlaylist()
  // ============================================================================================
  private void loadPlaylist(long maxAgeMillisecs) {
    // Asks the manager to load the JSON copy; a copy older than maxAgeMillisecs is rejected, and
    // the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    final Intent intent = new Intent("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.LOAD", null,
        this, Audio31687_PlaylistManager.class);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.FILENAME", "Audio31687_playlist.json");
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  } // loadPlaylist()

  // ============================================================================================
  // expandPlaylist()
  // ============================================================================================
  private void expandPlaylist() {
    // The application context is used for the intent because the manager outlives this activity's
    // screen.
    final Intent intent = new Intent("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio31687_PlaylistManager.class);
    // A playlist with this activity's name, ordering, modes and id but no items set here seeds the
    // manager before it expands.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio31687/playlist_0";
    expander.ordering = Playlist.Ordering.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id =  getClass().getName();

    Audio31687_PlaylistManager.setCurrentPlaylist(expander.build());
    // The manager builds items from the same four resource arrays that onCreate reads directly.
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio31687_track_files);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio31687_track_titles);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio31687_track_descriptions);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio31687_track_types);
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.FILENAME", "Audio31687_playlist.json");
    // The expanded playlist is saved right away, so a later loadPlaylist can find it.
    intent.putExtra("com.cyritix.wakeupringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast calls hideRefreshAction.
    showRefreshAction();
  } // expandPlaylist()

  // ============================================================================================
  // showRefreshAction()
  // ============================================================================================
  private void showRefreshAction() {
    // Replaces the refresh icon with a progress view. If the menu has not been created yet, it
    // records a flag so that onCreateOptionsMenu calls this again.
    boolean showWhenReady;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
      showWhenReady = false;
    } else {
      // The menu isn't there yet; show it once it has been created
      showWhenReady = true;
    }
    startProgressWhenReady = showWhenReady;
  } // showRefreshAction()

  // ============================================================================================
  // hideRefreshAction()
  // ============================================================================================
  private void hideRefreshAction() {
    // Restores the plain refresh icon and drops any deferred request for the spinner.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  } // hideRefreshAction()

  // ============================================================================================
  // refreshAdapter()
  // ============================================================================================
  /**
   * Updates the playlist in the adapter and starts any pending auto-play
   */
  private void refreshAdapter() {
    // Puts the current playlist into the adapter, creating it on first use with this activity as
    // click and context-menu listener, then restores the scroll and starts any pending auto-play.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      final PlaylistAdapter playlistAdapter =
          new PlaylistAdapter(this, this, this, playlist);
      recyclerView.setAdapter(playlistAdapter);
    } else {
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    } // if (adapter == null)
    // The scroll index saved by saveScrollPosition is restored after every refresh, including
    // after an expansion triggered from the menu.
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on another playlist, so a
      // track paused in this playlist is not restarted; the index is cleared either way.
      if (autoPlayIndex >= 0) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        final boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else {
        // With neither autoPlayIndex nor autoPlayPending set, nothing more happens.
        if (!autoPlayPending) {
          return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        final boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(0);
        }
      }
      // Reaching here with a service and a playlist consumes the pending flag, even when nothing
      // was started.
      autoPlayPending = false;
    } // if (playlist != null && audioService != null)
  } // refreshAdapter()

  // ============================================================================================
  // restoreScrollPosition()
  // ============================================================================================
  private void restoreScrollPosition() {
    // Per-activity preferences hold the first visible row; position 0 is used when nothing was
    // saved.
    final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    if (sharedPrefs != null) {
      final int listIndex = sharedPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  } // restoreScrollPosition()

  // ============================================================================================
  // saveScrollPosition()
  // ============================================================================================
  private void saveScrollPosition() {
    // Saves the first fully visible row so refreshAdapter can scroll back to it.
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager
          .findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, which is returned when no row is fully visible, is stored as 0.
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
      SharedPreferences.Editor editor = null;
      if (sharedPrefs != null) {
        editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          editor.commit();
        }
      }
    }
  } // saveScrollPosition()

  /**
   * The stored preference wins; loadRepeatMode defaults it to OFF, so the fallbacks apply only
   * when no preference file could be read.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  } // getRepeatMode()

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  } // getShuffleMode()

  /**
   * Reads the repeat mode written by setRepeatMode, with OFF as the default.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    final SharedPreferences sharedPrefs = getSharedPreferences(
        "com.cyritix.wakeupringtones.SoundBoardActivity", MODE_PRIVATE);
    Playlist.RepeatMode repeatMode = null;
    if (sharedPrefs != null) {
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
      // name.
      final String s = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(s);
    }
    return repeatMode;
  } // loadRepeatMode()

  // ============================================================================================
  // cacheFileExists()
  // ============================================================================================
  private boolean cacheFileExists(final String name) {
    // The path is resolved by the cache service, so without a bound service no file counts as
    // existing.
    return audioCacheService != null && name != null && name.length() > 0
        && new File(audioCacheService.getFilePath(name)).exists();
  } // cacheFileExists()

  // ============================================================================================
  // playTrack()
  // ============================================================================================
  private void playTrack(final int pos) {
    // Makes the tapped track current, then asks the service to play that index; playback starts
    // only when the adapter has an item at pos and the service is known.
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }
    Object audioItemObj = null;
    // The adapter is looked up before checking for null, so this needs a recycler view with an
    // adapter already set.
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      audioItemObj = playlistAdapter.getItem(pos);
    }
    if (audioItemObj != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.autoStartMode = 1;
        audioService.setAutoResume(false);
        final Intent playNewIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        playNewIntent.putExtra("com.cyritix.wakeupringtones.extra.TRACK_INDEX", pos); // new track index
        startService(playNewIntent);
        // The title view is dropped so the next setTrackTitle looks it up again.
        titleView = null;
        // When the service reference survives but the binding is gone, for example after onStop,
        // the service is rebound with the same intent.
        if (!serviceBound) {
          serviceStartRequested = true;
          bindService(playNewIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if (!serviceBound)
      } // if (audioService != null)
    } // if (audioItemObj != null)
  } // playTrack()

  // ============================================================================================
  // isPlayingThisPlaylist()
  // ============================================================================================
  private boolean isPlayingThisPlaylist() {
    // True only when both a service and a playlist exist and isSameAs matches them.
    if (audioService != null && playlist != null) {
      return playlist.isSameAs(audioService.getPlaylist());
    } // non-null service, non-null playlist
    return false;
  } // isPlayingThisPlaylist()

  // ============================================================================================
  // setRingtone()
  // ============================================================================================
  private void setRingtone(int pos, int ringtoneType) {
    // Checks storage, playlist, item, live stream and, for ringtones only, telephony in that
    // order, each failure ending in a toast; otherwise SetRingtoneService does the work and
    // broadcasts its result.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(pos)) {
          audioItem = playlist.getItem(pos);
        }
        if (audioItem != null) {
          // Can't use streams as ringtones
          if (audioItem.type.isLiveStream()) {
            // soundTypeName names the requested sound type in the message.
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // No telephony on wifi-only devices means we can't use ringtones
          if (!hasTelephony()) {
            // Notification and alarm sounds are still allowed on devices without a phone radio.
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
              return;
            }
          } // no telephony
          // The playlist folder is passed with the item so the service can locate a bundled asset.
          final Intent intent = new Intent(this,
              SetRingtoneService.class);
          intent.putExtra("com.cyritix.wakeupringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.cyritix.wakeupringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.cyritix.wakeupringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else { // if (audioItem == null)
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        } // if (audioItem == null .. else)
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      } // if (playlist != null .. else)
    } else { // if !isExternalStorageMounted()
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    } // if isExternalStorageMounted() .. else
  } // setRingtone(int,int)

  // ============================================================================================
  // soundTypeName()
  // ============================================================================================
  private String soundTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types used by this activity have names; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    } // switch (ringtoneType)
    return name;
  } // soundTypeName()

  // ============================================================================================
  // getEventKey()
  // ============================================================================================
  private static String getEventKey () {
    // Returns "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  } // getEventKey()

  // ============================================================================================
  // canWriteSettings()
  // ============================================================================================
  @TargetApi(Build.VERSION_CODES.M)
  private boolean canWriteSettings() {
    // Before Android M apps could write system settings without this permission, so true is
    // returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  // ============================================================================================
  // hasTelephony()
  // ============================================================================================
  private boolean hasTelephony() {
    // A device is assumed to have a phone when the TelephonyManager cannot be obtained.
    boolean hasPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      // PHONE_TYPE_NONE marks a device with no phone radio, such as a Wi-Fi-only tablet.
      hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  } // hasTelephony()

  // ============================================================================================
  // isExternalStorageMounted()
  // ============================================================================================
  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts; a read-only mount does not, since setting a sound needs to write.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  } // isExternalStorageMounted()

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the request code requestSettingsPermission starts the settings screen with.
    switch (requestCode) {
      case 50: // From Settings.ACTION_MANAGE_WRITE_SETTINGS:
        // The result code doesn't tell whether permission was granted, so ask
        if (canWriteSettings()) {
          // With settings access granted, the stored request goes on to the storage permission
          // step.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
          } // valid pending request and track index
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex  = -1;
        }
        break;

    }
    // Every result is also passed to the base class, including the ones handled here.
    super.onActivityResult(requestCode, resultCode, data);
  } // onActivityResult()

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Codes 1, 2 and 3 are the ones requestStoragePermissionAndSet uses, matching ringtone,
      // notification and alarm.
      case 1: {
        // grantResults can be empty when the request is interrupted, which counts as denied.
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        } // if (permission was granted)
        break;
      }
      case 2: {
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } // if (permission was granted)
        break;
      }
      case 3: {
        if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        } // if (permission was granted)
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    } // switch(requestCode)
    // The pending request is cleared for every request code, including the ones passed on to the
    // base class.
    pendingRequestCode = -1;
    pendingTrackIndex  = -1;
  } // onRequestPermissionsResult()

  // ============================================================================================
  // onPrepareDialog()
  // ============================================================================================
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the background fetch for
    // pendingItem.
    if (id == 2) {
      // The view is filled only while showingTrackInfo is true, so a stale dialog 2 keeps its old
      // text.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            } // title
            titleText.setText(title);
          } // titleText != null
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          // Each section shows its heading, divider and text only when its string is non-empty;
          // the same pattern repeats for album, year, stream status and description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            } // artistHeading
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            } // artistLine
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            } // artistText != null
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            } // artistHeading
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            } // artistLine
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            } // artistText != null
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            } // albumHeading
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            } // albumLine
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            } // albumText != null
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            } // albumHeading
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            } // albumLine
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            } // albumText != null
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            } // yearHeading
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            } // yearLine
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            } // yearText != null
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            } // yearHeading
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            } // yearLine
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            } // yearText != null
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            } // shoutcastHeading
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            } // shoutcastLine
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            } // shoutcastText != null
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            } // shoutcastHeading
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            } // shoutcastLine
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            } // shoutcastText != null
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            } // descriptionHeading
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            } // descriptionLine
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Only the description path restores the scroll offset, as long text is what needs
              // scrolling.
              final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Scrolling is posted so that it applies after the dialog has laid out its new
                // text.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              } // got scroll
            } // descriptionText != null
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            } // descriptionHeading
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            } // descriptionLine
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            } // descriptionText != null
          }
        } // have trackInfoView
      } // showingTrackInfo
    } else if (id == 3) {
      // "Getting track info..."
      final AudioItem item = pendingItem;
      // With nothing to look up, the progress dialog is simply removed.
      if (item != null) {
        // Live streams are queried as a stream server; other items are read as a bundled asset or
        // from their url.
        if (item.type.isLiveStream()) {
          // A stream is queried only when its uri differs from lastBadHtml; otherwise empty info
          // is shown straight away.
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoComplete(final TrackInfo resultInfo) {
                // A completed stream query clears lastBadHtml, so the same stream may be queried
                // again next time.
                lastBadHtml = null;
                showTrackInfo(item, resultInfo);
              }
            };
            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
            infoTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
          } else {
            showTrackInfo(item, TrackInfo.empty());
          } // if (isNewBadHtml(item.uri))
          // Returning keeps the stream path from falling through to the asset and url paths.
          return;
        }
        // pendingItem stays set until showTrackInfo runs, so a save in between restores the fetch.
        pendingItem = item;
        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfoComplete(final TrackInfo resultInfo) {
            showTrackInfo(item, resultInfo);
          }
        };
        if (item.isAsset()) {
          final AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;
          try {
            // Asset path
            String dir = playlist.folder;
            // Bundled assets live under the playlist folder; with folder "sounds" and uri
            // "bell.mp3" the asset path is "sounds/bell.mp3".
            String trackName = item.uri;
            if (dir != null && !"".equals(dir)) {
              trackName = dir + "/" + trackName;
            }
            // openFd throws IOException when the asset is missing or compressed, which falls to
            // the catch below.
            final AssetFileDescriptor assetDescriptor = getAssets().openFd(trackName);
            assetTask.execute(assetDescriptor);
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(item, TrackInfo.empty());
                } // run()
              }); // post()
            }
          } // catch (IOException)
        } else {
          final UrlInfoTask urlTask = new UrlInfoTask(listener);
          infoTask = urlTask;
          urlTask.execute(item.uri);
        } // if (asset) ... else
      } else {
        // Nothing to get info for; just close the 'getting track info' dialog
        if (mainHandler != null) {
          // Posted to the main handler so the dialog is removed after onPrepareDialog returns.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3); // Getting info
            } // run()
          }); // post()
        }
      } // if (item != null)
    } // id
  } // onPrepareDialog


  // ============================================================================================
  // isNewBadHtml()
  // ============================================================================================
  private boolean isNewBadHtml(final String htmlUri) {
    // A null uri is never new; any other uri is new unless it equals lastBadHtml.
    if (htmlUri != null && !htmlUri.equals(lastBadHtml)) {
      return true;
    }
    return false;
  } // isNewBadHtml()

  // ============================================================================================
  // onCreateDialog()
  // ============================================================================================
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Closing dialog 2 either way clears showingTrackInfo, so it is not reopened after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDlg = new ProgressDialog(this);
        dialog = progressDlg;
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and forgets the item, so no info dialog
        // appears.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            // Cleanup happens only when a task is running; cancelling with no task does not remove
            // the dialog here.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            } // infoTask != null
          } // onCancel()
        }); // onCancelListener(for getting info)
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    } // switch(id)
    return dialog;
  } // onCreateDialog()

  // ============================================================================================
  // onCreateOptionsMenu()
  // ============================================================================================
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    // The share entry is pinned to the toolbar with its own icon, or removed when sharing is off.
    if (showShareAction) {
      MenuItem item;
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry is kept for expandable playlists so its action view can act as a spinner.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now.
      if (startProgressWhenReady) {
        showRefreshAction();
      } // startProgressWhenReady
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    } // if (needRefreshAction)
    // The base class receives the inflater and menu to add its own entries.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  } // onCreateOptionsMenu()

  // ============================================================================================
  // onPrepareOptionsMenu()
  // ============================================================================================
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the current repeat mode each time the menu opens.
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is the default, and any mode other than ONE_TRACK and ALL_TRACKS leaves it checked.
        int repeatModeId = R.id.repeat_mode_off;
        // Each mode checks its own item.
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(repeatModeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  } // onPrepareOptionsMenu()

  // ============================================================================================
  // onOptionsItemSelected()
  // ============================================================================================
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;
    switch (id) {
      case R.id.share:
        {
        String msg = "";
        // An active service provides the text: its track title unless it is the no_track
        // placeholder, followed by a public uri. Otherwise the label of the playlist's current
        // item is used.
        if (audioService != null && audioService.isActive()) {
          final String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          final AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasPublicUri()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += audioItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            final AudioItem audioItem = playlist.getCurrentItem();
            msg = buildTrackLabel(audioItem);
          }
        } // if (audioService != null && audioService.isActive())
        // With no text at all the app name is shared instead.
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        handled = true;
        break;
        }
      case R.id.shuffle_mode_on:
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
            show();
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } // not handled without a playlist
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } // not handled without a playlist
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } // not handled without a playlist
        break;
      case R.id.refresh: {
        // The scroll position is saved before expanding so refreshAdapter can return to it.
        saveScrollPosition();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio31687");
        handled = true;
        break;
      } // refresh
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }
    // Items not handled here are passed to the base class.
    return handled || super.onOptionsItemSelected(item);
  } // onOptionsItemSelected()

  // ============================================================================================
  // onContextItemSelected()
  // ============================================================================================
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    // An item id of -1 is not a track position, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    final int groupId = item.getGroupId();
    // Group 6 requests track info: pendingItem is set and showDialog(3) leads to onPrepareDialog,
    // which starts the fetch.
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (allowRingtone) {
          // From Android M on, write-settings access is obtained first, then storage permission.
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, itemId);
          } else {
            requestSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (allowNotification) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, itemId);
          } else {
            requestSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (allowAlarm) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, itemId);
          } else {
            requestSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (allowShare) {
          // A share intent is built only when the item exists; failures show a toast and start
          // nothing.
          Intent intent = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String msg = buildTrackLabel(audioItem);
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11: // Cache and play
        // Cache-and-play downloads a remote, non-stream track and, once it is ready, fires a
        // PendingIntent that plays it in the service.
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodeGenerator so the play
            // and load intents do not replace each other.
            final int requestCode = RequestCodeGenerator.next();
            final Playlist currentPlaylist = playlist;
            final String title = audioItem.title;
            final Intent playIntent = new Intent("com.cyritix.wakeupringtones.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.cyritix.wakeupringtones.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYLIST_MANAGER_PREFIX",
                Audio31687_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.cyritix.wakeupringtones.extra.TITLE", title);
            }
            final Intent loadIntent = Audio31687_PlaylistManager.createLoadIntent(this,
                "Audio31687_playlist.json");
            // The load intent lets the service reload this playlist from its JSON file if it needs
            // to.
            playIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it
              // with the same uri and play intent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
              } else {
                final Intent downloadIntent = new Intent("com.cyritix.wakeupringtones.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Soundboard", "Play", "Audio31687");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12: // Cache
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              final Intent downloadIntent = new Intent("com.cyritix.wakeupringtones.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.cyritix.wakeupringtones.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(audioItem.uri);
            }
          }
        }
        break;
      case 13: // Cancel caching
        // A cancel is sent only for items that are queued or downloading in the cache map.
        if (playlist != null && audioCacheService != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            final String uri = audioItem.uri;
            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
              final CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.cyritix.wakeupringtones.FileDownloader.action.CANCEL",
                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.cyritix.wakeupringtones.extra.TIMESTAMP",
                    System.currentTimeMillis());
                cancelIntent.putExtra("com.cyritix.wakeupringtones.extra.AUDIO_CACHE_FILENAME",
                    audioCacheService.currentCacheFile);
                audioCacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio31687");
        break;
      case 16: // Pause
        // Pause and stop act only when this playlist is in the service and the item is its current
        // track.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.autoStartMode = 1;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // Stop
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.autoStartMode = 1;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: // Clear from cache
        // Clearing the current track also resets the player; any other item just has its cache
        // value set to 0.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.autoStartMode = 1;
            audioService.setAutoResume(false);
            audioService.resetPlayer();
            if (audioCacheService != null) {
              audioCacheService.setItemValue(playlist.getCacheKey(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemValue(playlist.getCacheKey(itemId), 0);
            changed = true;
          }
          // The list is redrawn only when a cache value was actually changed.
          if (changed) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // Delete cached file
        // Deletes the cached copy, directly through a bound cache service or else through a DELETE
        // intent.
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService == null) {
              final Intent deleteIntent = new Intent("com.cyritix.wakeupringtones.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.cyritix.wakeupringtones.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.delete(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    } // switch (groupId)
    return true;
  } // onContextItemSelected()

  // ============================================================================================
  // onStart()
  // ============================================================================================
  @Override
  public void onStart() {
    super.onStart();
    // The download mode is read again each time the screen becomes visible.
    downloadMode = PodcastPreferences.getDownloadMode(this);
    // Binding here is skipped when already bound or when playTrack has just asked for a bind.
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      final Intent playNewIntent = new Intent("com.cyritix.wakeupringtones.soundboard.action.START", null,
          this, AudioService.class);
      playNewIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYER_TYPE", 1);
      // BIND_AUTO_CREATE creates the service if needed; audioConnection does the rest when it
      // connects.
      bindService(playNewIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever not already bound; cacheConnection starts the sync.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if onStop has released it, so registration is never
    // doubled.
    if (audioServiceReceiver == null) {
      final IntentFilter updateReceiverFilter =
          new IntentFilter("com.cyritix.wakeupringtones.broadcast.STATE_CHANGED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.broadcast.POSITION_CHANGED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.broadcast.TRACK_CHANGED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.broadcast.ERROR");
      updateReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, updateReceiverFilter);
      }
    } // if (audioServiceReceiver == null)

    if (setRingtoneReceiver == null) {
      final IntentFilter updateReceiverFilter =
          new IntentFilter("com.cyritix.wakeupringtones.SetRingtoneService.RINGTONE_SET");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.SetRingtoneService.ERROR");
      updateReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, updateReceiverFilter);
      }
    } // if (setRingtoneReceiver == null)

    if (playlistManagerReceiver == null) {
      final IntentFilter updateReceiverFilter = new IntentFilter(
          "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_LOADED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_SAVED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      updateReceiverFilter.addAction("com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.ERROR");
      updateReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, updateReceiverFilter);
      }
    } // if (playlistManagerReceiver == null)
  } // onStart()

  // ============================================================================================
  // onStop()
  // ============================================================================================
  @Override
  public void onStop() {
    super.onStop();
    // A playlist that is still loading or expanding is not saved, so the manager's result is not
    // overwritten.
    if (playlistExpandable && !Audio31687_PlaylistManager.isLoadingOrExpanding(this)) {
      savePlaylist();
    } // if (playlistExpandable && !isLoading())
    // The sync task is cancelled so it does not outlive the binding it depends on.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Resetting both flags lets the next onStart bind again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStartRequested = false;
    } // if (serviceBound) {
    // cacheBound is reset here because unbinding does not trigger onServiceDisconnected.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Receivers are dropped so no broadcast reaches a stopped screen.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped; seekBar set to null also ends the progress updater.
    titleView = null;
    seekBar = null;
    // The spinner is cleared; a running expansion resumes it on restart through
    // onCreateOptionsMenu or onRestart.
    hideRefreshAction();
  } // onStop()

  // ============================================================================================
  // onDestroy()
  // ============================================================================================
  @Override
  public void onDestroy() {
    // Playback stops when the screen is destroyed, unless the instance is being kept for a
    // configuration change.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    // A running info fetch is cancelled so it will not open a dialog after destruction.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  } // onDestroy()

  // ============================================================================================
  // onUserLeaveHint()
  // ============================================================================================
  @Override
  protected void onUserLeaveHint() {
    // Leaving the screen by user choice, such as pressing Home, stops playback unless the instance
    // is being retained.
    if (audioService != null && !retainingInstance) {
      if (audioService.isPlaying()) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } // if (audioService != null && !retainingInstance)
  } // onUserLeaveHint()

  // ============================================================================================
  // onPause()
  // ============================================================================================
  @Override
  public void onPause() {
    super.onPause();
    // Playback stops on pause unless the display rotation changed; for example, going from
    // rotation 0 to 1 keeps it playing.
    if (audioService != null && audioService.isPlaying()) {
      final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
          getDefaultDisplay();
      if (display != null) {
        final int rotation = display.getRotation();
        // Stop playback unless we're only rotating
        if (displayRotation == rotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    } // if (audioService != null && audioService.isPlaying())
    // The scroll position is saved on every pause so refreshAdapter can restore it.
    saveScrollPosition();
    // retainingInstance is cleared here, so it lasts only for the configuration change that set
    // it.
    retainingInstance = false;
  } // onPause()

  @Override
  public void onResume() {
    super.onResume();
  } // onResume()

  // ============================================================================================
  // onDelayedAdLoad()
  // ============================================================================================
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The ad loaded in onCreate is requested again into the same layout.
    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
  } // onDelayedAdLoad()

  // ============================================================================================
  // setContentView()
  // ============================================================================================
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  } // setContentView()

  // ============================================================================================
  // getActivityTypeForAnalytics()
  // ============================================================================================
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  } // getActivityTypeForAnalytics()

  // ============================================================================================
  // getActivityTitleForAnalytics()
  // ============================================================================================
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio31687_activity_title);
  } // getActivityTitleForAnalytics()

  @Override
  protected boolean isParentReachable() {
    // Parent navigation uses the shared helper with the "material" style.
    return helper.isParentReachable(this, "material");
  } // isParentReachable()

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // ============================================================================================
  // Returns the names of the possible parent activities
  // ============================================================================================
  @Override
  public String[] getParentClassNamesArray() {
    // The possible parents are named in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  } // String[] getParentClassNamesArray()

  // ============================================================================================
  // onClick(View v)
  // ============================================================================================
  @Override
  public void onClick(View view) {
    // Handles the transport buttons and the repeat indicator; prev and next drive the service only
    // when it plays this playlist, and otherwise move the local selection.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play installs the playlist in the service and resumes at its current index, or at 0
        // without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.autoStartMode = 1;
          final Intent resumeIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          final int trackIndex = (playlist != null)?playlist.getCurrentIndex():0;
          resumeIntent.putExtra("com.cyritix.wakeupringtones.extra.TRACK_INDEX", trackIndex); // track index
          resumeIntent.putExtra("com.cyritix.wakeupringtones.extra.PLAYER_TYPE", 1);
          startService(resumeIntent);
          getEventKey();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio31687");
        } // service is available
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Without this playlist in the service, prev only moves the playlist's own index and
        // redraws the list.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          } // if (playlist != null) .. else
        } // if (isPlayingThisPlaylist()) .. else
      } else if (id == R.id.next) {
        // Next follows the same rule as prev, with a manual advance.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          } // if (playlist != null) .. else
        } // if (isPlayingThisPlaylist()) .. else
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        } else {
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) { // R.id.indicator_repeat
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap steps the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
        // back to OFF, and shows a toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        } // switch (repeatMode)
      } // R.id.indicator_repeat
    } // if (view != null)
  } // onClick()

  // ============================================================================================
  // CacheSyncTask
  // Brings the cache states of the playlist items in line with the files on storage and with
  // what the audio service is playing.
  // ============================================================================================
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads the activity's playlist and services from its background
     * thread.
     */
    Audio31687 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // The task does nothing without both a playlist and a bound cache service, and then returns
      // false.
      final Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        final String externalStorageState = Environment.getExternalStorageState();
        // Files on storage mounted read-only still count as readable.
        final boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
        // Queued downloads are started only while the device is online.
        final boolean online = ConnectivityChecker.isConnected();
        // With a service, playback state is also synced; without one, only the cached flags are
        // checked against storage.
        if (activity.audioService != null) {
          final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem nowPlaying;
          // When the service plays another playlist, the empty item stands in, so no row counts as
          // now playing.
          if (playingThisPlaylist) {
            nowPlaying = activity.audioService.getCurrentItem();
          } else {
            nowPlaying = AudioItem.empty();
          }
          final int count = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled, for example by onStop.
          for (int index = 0; index < count && !isCancelled(); index++) {
            final AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              final boolean isNowPlaying;
              // Uris are normalized and compared ignoring case, so differently written forms of
              // one address match.
              if (nowPlaying != null && audioItem.uri != null && nowPlaying.uri != null) {
                isNowPlaying = AudioItem.normalizeUri(audioItem.uri)
                    .equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
              } else {
                isNowPlaying = false;
              }
              // Only items known to the cache are reconciled with storage.
              if (activity.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached item whose file is gone, or whose storage is unreadable, loses its
                // cached flag.
                if (cacheItem.cached) {
                  if (!(storageReadable && activity.cacheFileExists(cacheItem.filePath))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // A DOWNLOADED item becomes cached when its file exists; otherwise its status
                  // drops to NONE.
                  if (storageReadable && activity.cacheFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                // The status is read from the cache item fetched at the start of this step, before
                // any change made above.
                final CacheItem.Status status = cacheItem.status;
                // A queued remote, non-stream item starts downloading when online.
                if (online && status == CacheItem.Status.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!playingThisPlaylist || !isNowPlaying)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The now-playing row gets STREAMING or PLAYING while playing and PAUSED while
              // paused; a stopped service leaves it unchanged.
              if (playingThisPlaylist && isNowPlaying) {
                final CacheItem.Status playStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playStatus = CacheItem.Status.STREAMING;
                  } else {
                    playStatus = CacheItem.Status.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playStatus = CacheItem.Status.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, playStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the cached flags and DOWNLOADED statuses are checked
          // against storage.
          final int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            final AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached item with its file present is skipped and does not count as a change.
                if (cacheItem.cached) {
                  if (storageReadable && activity.cacheFileExists(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  // Items that are neither cached nor DOWNLOADED need no storage check.
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.cacheFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The Boolean result tells onPostExecute whether any cache state changed.
      return changed;
    } // doInBackground()

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean) result;
      // The list is redrawn on the main thread only when something changed and the task was not
      // cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } // onPostExecute()
  } // class CacheSyncTask

} // class Audio31687
