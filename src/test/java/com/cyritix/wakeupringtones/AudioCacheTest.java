/*
 * Robolectric tests of the audio cache services against a real HTTP server on a free loopback
 * port. The server answers with SOUND, or with an HTML page for paths ending in .html, and can be
 * held back by the serve latch. Service starts are recorded by Robolectric rather than run, so a
 * test takes them one at a time with next(). It then hands them to the Host helper or to a service
 * it builds itself, which lets it control the order and interleaving of downloads, saves, loads
 * and cancels. Broadcasts are collected in heard and checked by their last name segment through
 * names and await.
 */
package com.cyritix.wakeupringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The audio cache: AudioCacheService with its loader, saver and downloader, driven by
 * started intents and by the soundboard's context menu, against a sound server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix that every action, extra and broadcast name is built on. X + "FROM_URI", for
     * example, is the full extra key.
     */
    private static final String P = "com.cyritix.wakeupringtones.";
    private static final String X = P + "extra.";
    /**
     * 3000 zero bytes. The tests compare only the length of the cached file, not its content.
     */
    private static final byte[] SOUND = new byte[3000];

    private HttpServer server;
    /**
     * With a count of 0, await returns at once. A test that assigns a CountDownLatch(1) holds
     * every answer until it counts down. The field is volatile because the test thread reassigns
     * it while the server thread reads it.
     */
    private volatile CountDownLatch serve = new CountDownLatch(0);
    private Host host;
    private String sound;
    private final List<Intent> heard = new ArrayList<>();
    private Audio31687 activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: a web server with a sound and an error page
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The result of await is ignored, so after 10 seconds the answer is sent even if
                // the latch was never released.
                serve.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            final byte[] body = page ? "<html>gone</html>".getBytes(StandardCharsets.UTF_8) : SOUND;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
            // The length is known in advance, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 let the system choose a free port, which is read back here to build the sound's
        // URL.
        sound = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.wav";
        host = new Host(RuntimeEnvironment.getApplication());
        final IntentFilter filter = new IntentFilter();
        // The loop covers all the cache service broadcasts the tests look for, each built as P +
        // "AudioCache.broadcast." + name.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED",
                "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // An IntentFilter matches an intent only if it lists all of the intent's categories.
        // Broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in the order they arrive, which names() and await() depend
                // on.
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
    }

    @Test
    public void downloadCachesTheSoundAndSavesTheMapWhenTheLastDownloadEnds() {
        launch();
        cacheService("DOWNLOAD", "FROM_URI", sound);
        cacheService("DOWNLOAD", "FROM_URI", sound.replace("x.wav", "y.wav"));
        // Each DOWNLOAD start is handed to the cache service in order. The start that next()
        // returns afterwards is one the service issued itself.
        host.deliver(next());
        host.deliver(next());
        final Intent held = next(); // the other download is still to run
        host.runServices();
        // Only one DOWNLOADED and no SAVED: the map is not written while a download is still to
        // run.
        assertEquals("[DOWNLOADED]", names("DOWNLOADED", "SAVED"));
        host.runIntentService(held);
        host.runServices();
        final CacheItem item = host.cacheService.getItem(sound);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The cached file is named after the URL's last segment, inside the cache location.
        assertEquals(new File(AudioCacheService.getCacheLocation(), "x.wav").getPath(), item.filePath);
        assertEquals(SOUND.length, new File(item.filePath).length());
        assertEquals("[DOWNLOADED, DOWNLOADED, SAVED]", names("DOWNLOADED", "SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void anHtmlPageIsAnErrorAndNotCached() {
        final String page = sound.replace("x.wav", "gone.html");
        cacheService("DOWNLOAD", "FROM_URI", page);
        host.runServices();
        await("ERROR");
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(page).status);
        assertFalse(host.cacheService.isItemCached(page));
        assertEquals(0, new File(AudioCacheService.getCacheLocation()).list().length);
        // Once no download is running, the service has left the foreground.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aCachedSoundIsAlreadyInCacheAndNotFetchedAgain() {
        cacheService("DOWNLOAD", "FROM_URI", sound);
        host.runServices();
        cacheService("DOWNLOAD", "FROM_URI", sound);
        host.runServices();
        // ALREADY_IN_CACHE carries the existing file's path in TO_PATH.
        assertEquals(host.cacheService.getItemPath(sound), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals("[DOWNLOADED]", names("DOWNLOADED"));
        // Nothing is downloading any more, so the download notification is gone
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        // Asked to overwrite, it is fetched again over the cached file
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", sound).putExtra(X + "OVERWRITE", true));
        host.deliver(next());
        // Only the start that follows is checked, for the OVERWRITE flag being passed on. The
        // fetch itself is not run.
        assertTrue(next().getBooleanExtra(X + "OVERWRITE", false));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        cacheService("DOWNLOAD", "FROM_URI", sound);
        host.runServices();
        final String path = host.cacheService.getItemPath(sound);
        cacheService("DELETE", "FROM_URI", sound);
        host.runServices();
        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isItemCached(sound));
        // After a delete the item stays in the map with status READY rather than being removed.
        assertEquals(CacheItem.Status.READY, host.cacheService.getItem(sound).status);
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() {
        cacheService("DOWNLOAD", "FROM_URI", sound);
        host.runServices();
        cacheService("SAVE_CACHE", "FILENAME", "kept.dat");
        host.runServices();
        assertEquals("kept.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        // A new process: the new service finds only the file
        AudioCacheService.registerMap("kept.dat", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // onStartCommand is called directly with flags 0 and start id 1, on a service the Host
        // does not hold.
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "kept.dat"), 0, 1);
        host.runServices();
        assertEquals("kept.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        final CacheItem item = fresh.getItem(sound);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(host.cacheService.getItemPath(sound), item.filePath);
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        cacheService("DOWNLOAD", "FROM_URI", sound);
        host.runServices();
        cacheService("SAVE_CACHE", "FILENAME", "kept.dat");
        // Delivering SAVE_CACHE issues the saver's start, which is held unrun in save.
        host.deliver(next());
        final Intent save = next();
        cacheService("LOAD_CACHE", "FILENAME", "kept.dat");
        host.deliver(next());
        // After LOAD_CACHE for the same file is delivered, no further start has been issued.
        assertNull(next()); // no loader reads the half-written file
        host.runIntentService(save);
        host.runServices();
        // SAVED comes before LOADED, showing the load ran only after the held save finished.
        assertEquals("[SAVED, LOADED]", names("SAVED", "LOADED"));
        assertTrue(host.cacheService.isItemCached(sound));
    }

    @Test
    public void theSoundboardOpensTheSharedCacheAndMergesItsOldOneOnce() throws Exception {
        // The file an earlier version of the app left behind
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheLocation(), null);
        old.setItemFlag("http://127.0.0.1/old.wav", true);
        // The old map's file name is the soundboard's class name followed by "_cache.dat".
        old.save(host.app, "Audio31687_cache.dat", new CancelFlag());
        final ActivityController<Audio31687> soundboard = launch();
        assertEquals("audio_cache.dat", host.cacheService.currentCacheFile);
        assertTrue(host.cacheService.isItemCached("http://127.0.0.1/old.wav"));
        final File oldFile = host.app.getFileStreamPath("Audio31687_cache.dat");
        // The old file is removed asynchronously, so the test polls for it to go.
        poll(() -> !oldFile.exists());
        soundboard.stop().start();
        Host.idle();
        // No AudioCacheLoader was started at any point in the test, neither for the merge at
        // launch nor after the stop and start.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.toString(), started.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        final File pipe = host.app.getFileStreamPath("slow.dat");
        // mkfifo makes a named pipe. Opening it for reading blocks until a writer opens it, and
        // reads block until data arrives.
        pipe.getParentFile().mkdirs();
        // The device's part: storage that holds the loader mid-read until the test writes
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        cacheService("LOAD_CACHE", "FILENAME", "slow.dat");
        host.deliver(next());
        final ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class,
                next()).create().startCommand(0, 1);
        // Opening the pipe for writing blocks until the loader has opened it. It runs on a daemon
        // thread so a stuck open cannot keep the JVM alive.
        final FutureTask<OutputStream> opened = new FutureTask<>(() -> new FileOutputStream(pipe));
        final Thread opener = new Thread(opened);
        opener.setDaemon(true);
        opener.start();
        // get() succeeds only once the loader has opened the pipe, and fails after 10 seconds
        // otherwise.
        try (OutputStream out = opened.get(10, TimeUnit.SECONDS)) {
            // The system hands the cancel to the loader that is reading
            loader.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL", null, host.app,
                    AudioCacheLoader.class)).startCommand(0, 2);
            // Requests queued behind it still get their answers
            assertFalse(shadowOf(loader.get()).isStoppedBySelf());
            // Writing "{}" and then closing the stream at the end of the try lets the blocked read
            // finish, after which the loader sees the cancel.
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("slow.dat", await("CANCELLED").getStringExtra(X + "FILENAME"));
        // A cancelled load registers no map under the file's name.
        assertNull(AudioCacheService.getMap("slow.dat"));
        // The worker goes on to the cancel request, which ends it without an answer of its own
        poll(() -> shadowOf(loader.get()).getStopSelfId() == 2);
        assertEquals("[]", names("ERROR"));
        loader.destroy();
    }

    @Test
    public void aLoaderRequestWithoutAFileIsAnError() {
        // An explicit intent with no action and no extras.
        host.runIntentService(new Intent(host.app, AudioCacheLoader.class));
        assertEquals("[ERROR]", names("ERROR"));
    }

    @Test
    public void contextMenuCachesASound() {
        launch();
        // Menu groups as these tests use them: 11 caches then plays, 12 caches, 13 cancels
        // caching, 18 clears a playing sound, and 19 deletes.
        select(12);
        host.runServices();
        assertTrue(host.cacheService.isItemCached(sound));
        assertTrue(new File(host.cacheService.getItemPath(sound)).exists());
    }

    @Test
    public void contextMenuCachesAndThenPlaysFromTheCache() {
        launch();
        select(11);
        host.runServices();
        assertTrue(host.cacheService.isItemCached(sound));
        assertTrue(host.audioService.isPlaying());
        assertEquals(sound, host.audioService.getCurrentItem().uri);
        // Playback comes from the cached file, so the service is not streaming.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void contextMenuCancelsCachingInProgress() throws Exception {
        launch();
        // The latch is swapped in before the download starts, so the server holds its answer.
        serve = new CountDownLatch(1); // the server holds its answer until the cancel is sent
        select(12);
        // The system hands the download to the downloader, and the cancel to the same running one
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                next()).create().startCommand(0, 1);
        select(13);
        // The cancel goes to the same downloader instance with start id 2 while its request is
        // still waiting on the server.
        downloader.withIntent(next()).startCommand(0, 2);
        serve.countDown();
        poll(() -> host.cacheService.getItem(sound).status == CacheItem.Status.CANCELLED);
        assertFalse(host.cacheService.isItemCached(sound));
        // The cancelled download leaves no partial file in the cache folder.
        assertEquals(0, new File(AudioCacheService.getCacheLocation()).list().length);
        downloader.destroy();
    }

    @Test
    public void contextMenuClearsAPlayingSoundFromTheCache() {
        launch();
        select(11);
        host.runServices();
        final String path = host.cacheService.getItemPath(sound);
        select(18);
        // Clearing a playing sound stops playback as well as deleting the file.
        assertTrue(host.audioService.isStopped());
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isItemCached(sound));
        await("DELETED");
    }

    @Test
    public void contextMenuDeletesTheCachedFile() {
        launch();
        select(12);
        host.runServices();
        final String path = host.cacheService.getItemPath(sound);
        select(19);
        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isItemCached(sound));
    }

    /** Launches the soundboard with a saved playlist whose one sound is on the test's server. */
    private ActivityController<Audio31687> launch() {
        final Playlist playlist = new Playlist();
        // The playlist id and the file name Audio31687_playlist.json are the ones the soundboard
        // looks for when it starts.
        playlist.id = Audio31687.class.getName();
        final AudioItem.Builder item = new AudioItem.Builder();
        item.uri = sound;
        item.type = AudioItem.Type.AUDIO_FILE;
        playlist.items.add(item.build());
        try {
            new Playlist.PlaylistFile(playlist).save(host.app, "Audio31687_playlist.json");
        } catch (Exception e) {
            // A failed save stops the test as an assertion failure.
            throw new AssertionError(e);
        }
        final ActivityController<Audio31687> controller = host.launchSoundboard();
        activity = controller.get();
        return controller;
    }

    private void select(int group) {
        final RoboMenuItem item = new RoboMenuItem(0);
        // Only the group id is set. The item id stays 0.
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Intent next() {
        // Takes and removes the oldest recorded service start, or returns null when none is left.
        return shadowOf(host.app).getNextStartedService();
    }

    private void cacheService(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + extra, value));
    }

    /** The first broadcast of that name, waited for. */
    private Intent await(String name) {
        // Waits for at least one broadcast with that name, then returns the earliest one whose
        // action ends in that name.
        poll(() -> !names(name).equals("[]"));
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        throw new AssertionError(name);
    }

    /** The names of the broadcasts heard that are among those wanted, in order. */
    private String names(String... wanted) {
        final List<String> result = new ArrayList<>();
        for (Intent intent : heard) {
            // The name is the text after the last dot, so "...AudioCache.broadcast.SAVED" gives
            // "SAVED". The loader's ERROR and the cache service's ERROR both count as "ERROR".
            final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (Arrays.asList(wanted).contains(name)) {
                result.add(name);
            }
        }
        return result.toString();
    }

    private static void poll(java.util.function.BooleanSupplier done) {
        // Each poll allows 10 seconds of wall time and then fails with "timed out".
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Between checks, Host.idle and Host.sleep give queued and background work time to
            // run.
            Host.idle();
            Host.sleep();
        }
    }
}
