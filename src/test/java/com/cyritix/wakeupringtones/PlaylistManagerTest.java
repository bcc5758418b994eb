/*
 * Exercises Audio31687_PlaylistManager, an IntentService, by building requests from the ACTION and
 * EXTRA prefixes and running each through Host.runIntentService, which waits until the worker has
 * stopped the service. A receiver on the local broadcast manager, registered in setUp, records
 * each reply in heard as its action suffix plus any status. The tests then check the manager's
 * static current playlist, the status readStatus returns and the file left in the app's files dir.
 * The last two tests let the soundboard screen send the requests itself, on launch and on refresh.
 */
package com.cyritix.wakeupringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action and broadcast prefixes include "Audio31687." but the extra prefix does not; each
     * is joined with a name such as "LOAD", "PLAYLIST_SAVED" or "STATUS".
     */
    private static final String ACTION = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.action.";
    private static final String BROADCAST = "com.cyritix.wakeupringtones.Audio31687.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.cyritix.wakeupringtones.PlaylistManager.extra.";
    /**
     * The same file name the soundboard screen reads at launch, so a playlist saved here is what a
     * later launch loads.
     */
    private static final String FILE = "Audio31687_playlist.json";
    /**
     * Titles in the order of the resource arrays, which the expanded playlist and the screen's
     * rows must both keep.
     */
    private static final List<String> SOUNDS = List.of("Low Tone", "Middle Tone", "High Tone");

    private Host host;
    /** The broadcasts heard, each with the status it carries, if any. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // Host first: it clears the broadcast manager singleton, so the receiver must be
        // registered on the new instance it leaves behind.
        host = new Host(RuntimeEnvironment.getApplication());
        final IntentFilter filter = new IntentFilter();
        for (String name : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(BROADCAST + name);
        }
        // A broadcast's categories must all appear in the filter, so DEFAULT lets replies that
        // carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the broadcast prefix, so a reply reads, for example, "PLAYLIST_NOT_LOADED
                // NOT_FOUND", or just "PLAYLIST_EXPANDED" when there is no status.
                heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandBuildsTheArraysTracksInOrderAndSavesThem() {
        send(expandRequest());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        final Playlist expanded = Audio31687_PlaylistManager.getCurrentPlaylist();
        assertEquals(SOUNDS, expanded.items.stream().map(item -> item.title).toList());
        assertEquals("tone_mid.wav", expanded.getItem(1).uri);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        // The status after expanding with save is SAVED, while a load gives FRESH.
        assertEquals(LoadStatus.SAVED, Audio31687_PlaylistManager.readStatus(host.app));
        // Expanded again while the audio service plays it: the service takes the new list
        host.audioService.setPlaylist(expanded);
        send(expandRequest());
        // assertSame: the service must hold the very object the manager now keeps as current, not
        // an equal copy.
        assertSame(Audio31687_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        send(expandRequest());
        final List<AudioItem> saved = Audio31687_PlaylistManager.getCurrentPlaylist().items;
        // Cleared so only a successful load can set the current playlist again.
        Audio31687_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 0 is expected to accept the file however old, while 1 ms refuses it once
        // time has passed.
        send(loadRequest(FILE, 0));
        assertEquals(List.of("PLAYLIST_LOADED"), heard);
        assertEquals(saved, Audio31687_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(LoadStatus.FRESH, Audio31687_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadRefusesStaleMissingAndCorruptFiles() throws Exception {
        send(expandRequest());
        // Host.sleep waits 5 ms, so the file saved by the expansion is older than the 1 ms limit
        // below.
        Host.sleep(); // the saved file is now older than 1 ms
        assertOnlyHeard(loadRequest(FILE, 1), "PLAYLIST_NOT_LOADED", LoadStatus.STALE);
        assertOnlyHeard(loadRequest("missing.json", 0), "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);
        // A damaged file on the device's storage
        Files.write(new File(host.app.getFilesDir(), "corrupt.json").toPath(), "{\"items\": [".getBytes());
        assertOnlyHeard(loadRequest("corrupt.json", 0), "PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING);
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistGiveError() {
        // An empty filename is refused with ERROR, not with PLAYLIST_NOT_LOADED like a missing
        // file.
        assertOnlyHeard(loadRequest("", 0), "ERROR", LoadStatus.ERROR_LOADING);
        // expandRequest sets the current playlist as a side effect, so it is built here, before
        // the save request needs a playlist.
        final Intent expand = expandRequest(); // sets a playlist to save, so only the filename is missing
        assertOnlyHeard(request("SAVE", ""), "ERROR", LoadStatus.ERROR_SAVING);
        // Clearing after the expand intent was built leaves that request with no playlist to
        // expand.
        Audio31687_PlaylistManager.setCurrentPlaylist(null);
        assertOnlyHeard(expand, "ERROR", LoadStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsALoadOrExpansionTheWorkerHasNotFinished() throws Exception {
        // Saves FILE first, so the cancelled load has a real file it could have read.
        send(expandRequest());
        assertCancelled(loadRequest(FILE, 0), LoadStatus.CANCELLED_LOADING);
        assertCancelled(expandRequest(), LoadStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void soundboardStartedFreshShowsItsSoundsThroughTheManager() {
        final ActivityController<Audio31687> first = host.launchSoundboard();
        // The first launch finds no saved file, falls back to expanding, and saves the result for
        // next time.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(SOUNDS, rows(first.get()));
        assertEquals(LoadStatus.SAVED, Audio31687_PlaylistManager.readStatus(host.app));
        // Opened again after that screen was closed, it loads the saved playlist
        first.pause().stop().destroy();
        heard.clear();
        assertEquals(SOUNDS, rows(launch()));
        // Only checks that a load was heard, whatever else the launch broadcasts.
        assertTrue(heard.contains("PLAYLIST_LOADED"));
    }

    @Test
    public void refreshShowsTheSpinnerAroundANewExpansion() {
        final Audio31687 activity = launch();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Before the tap the refresh item has no action view.
        assertNull(MenuItemCompat.getActionView(refresh));
        heard.clear();
        // The user taps the refresh item
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The spinner shows as soon as the item is tapped, before runServices delivers the
        // expansion.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.runServices();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The spinner is gone once the expansion and save have been reported.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(SOUNDS, rows(activity));
    }

    private Audio31687 launch() {
        return host.launchSoundboard().get();
    }

    private static List<String> rows(Audio31687 activity) {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Lays the list out so its children exist; with all three rows visible, child order
        // matches adapter order.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private Intent request(String action, String filename) {
        final Intent intent = new Intent(ACTION + action, null, host.app, Audio31687_PlaylistManager.class);
        // A null filename leaves the extra out, as CANCEL needs; an empty string still puts an
        // empty extra in.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent loadRequest(String filename, long maxAgeMillis) {
        // The max age goes in as a long.
        return request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Hands over the empty shell playlist, as the soundboard does, and asks to expand and save it. */
    private Intent expandRequest() {
        // The expander with these arguments builds the empty shell that the EXPAND request fills
        // from the resource arrays.
        Audio31687_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("soundboard", null).build());
        // The four array resource ids give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING makes the manager also write FILE, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        return request("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio31687_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio31687_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio31687_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio31687_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void send(Intent request) {
        // Clearing first means each check sees only this request's replies; runIntentService fails
        // if the worker hasn't stopped within 10 seconds.
        heard.clear();
        host.runIntentService(request);
    }

    /** CANCEL reaches the service (main thread) before its worker thread takes up the request. */
    private void assertCancelled(Intent request, LoadStatus status) throws InterruptedException {
        heard.clear();
        final Playlist before = Audio31687_PlaylistManager.getCurrentPlaylist();
        // Built directly instead of through runIntentService, so the cancel and the request reach
        // the same instance in a fixed order.
        final Audio31687_PlaylistManager manager = Robolectric.buildService(Audio31687_PlaylistManager.class).create().get();
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        // onHandleIntent runs on a thread of its own, as the worker thread would, after the cancel
        // was already handled.
        final Thread worker = new Thread(() -> manager.onHandleIntent(request));
        worker.start();
        worker.join(10000);
        // Idling the main looper delivers the broadcast the worker sent, before heard is checked.
        Host.idle();
        assertEquals(List.of("ERROR " + status), heard);
        // A cancelled load or expansion leaves the current playlist as it was.
        assertEquals(before, Audio31687_PlaylistManager.getCurrentPlaylist());
        assertEquals(status, Audio31687_PlaylistManager.readStatus(host.app));
    }

    private void assertOnlyHeard(Intent request, String broadcast, LoadStatus status) {
        send(request);
        assertEquals(List.of(broadcast + " " + status), heard);
        // The stored status must match the one broadcast.
        assertEquals(status, Audio31687_PlaylistManager.readStatus(host.app));
    }
}
