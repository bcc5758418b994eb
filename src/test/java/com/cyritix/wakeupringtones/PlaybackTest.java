/*
 * Drives the soundboard screen and AudioService through Host, which hands over the bound services,
 * delivers every started intent and gives each sound 3000 ms of media info, so tapping a row or
 * button and then running services plays sounds as the device would. Each test gets a new Host and
 * a launched screen in start() and closes it in close(). Moving the main looper's clock with
 * elapse() makes sounds reach their end. The row order the assertions rely on is Low Tone, Middle
 * Tone, High Tone. The last three tests call Playlist's next() and previous() directly on three
 * blank items, so no screen is needed.
 */
package com.cyritix.wakeupringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyritix.wakeupringtones.Playlist.AdvanceType.AUTOMATIC;
import static com.cyritix.wakeupringtones.Playlist.AdvanceType.MANUAL;
import static com.cyritix.wakeupringtones.Playlist.RepeatMode.ALL_TRACKS;
import static com.cyritix.wakeupringtones.Playlist.RepeatMode.OFF;
import static com.cyritix.wakeupringtones.Playlist.RepeatMode.ONE_TRACK;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The soundboard plays its sounds through AudioService, and the repeat rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Rebuilt before each test; Host's constructor clears the broadcast manager, current playlist
     * and cache maps left by the previous test.
     */
    private Host host;
    private ActivityController<Audio31687> controller;
    private Audio31687 activity;

    @Before
    public void start() {
        // Host must come before the launch, so the screen registers with the fresh broadcast
        // manager and sees no playlist left by the previous test.
        host = new Host(RuntimeEnvironment.getApplication());
        // launchSoundboard also delivers the services the screen starts, so playback is ready once
        // it returns.
        controller = host.launchSoundboard();
        activity = controller.get();
    }

    /** Closes the screen, so its receivers don't outlive the test in the shared broadcast manager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void tapRow(int position) {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A RecyclerView binds no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null. 1080 by 1920 leaves room for all three
        // rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only starts an intent; running services delivers it to AudioService and idles
        // the looper, so the asserts see the result.
        host.runServices();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /** The device's clock moves on; the player reports the end of a sound after its 3000 ms. */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlaying(String title) {
        // Checks both the state and the title, so a different sound that is playing still fails.
        assertTrue(host.audioService.isPlaying());
        assertEquals(title, host.audioService.getCurrentItem().title);
    }

    @Test
    public void tappingTheSecondRowPlaysTheSecondSound() {
        tapRow(1);
        assertPlaying("Middle Tone");
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playAfterPauseResumesWhereItPaused() {
        tapRow(1);
        // After 1000 ms of playback the shadowed player reports a position of at least 1000, which
        // the pause must keep.
        elapse(1000);
        tap(R.id.pause);
        assertTrue(host.audioService.isPaused());
        final int position = host.audioService.getCurrentPosition();
        assertTrue(position >= 1000);

        tap(R.id.play);
        assertPlaying("Middle Tone");
        // A resume that restarted at 0 would report less than the paused position; >= allows for
        // any time counted after play.
        assertTrue(host.audioService.getCurrentPosition() >= position);
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // From Middle Tone (index 1): next gives High Tone, a second next stays at the last track,
        // two prevs reach Low Tone, and a third stays at the first.
        tapRow(1);
        tap(R.id.next);
        assertPlaying("High Tone");
        tap(R.id.next);
        assertPlaying("High Tone");
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying("Low Tone");
        tap(R.id.prev);
        assertPlaying("Low Tone");

        // The repeat button steps from off to one track, then to all tracks.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat); // all tracks
        // With all tracks repeating, prev from Low Tone (index 0) wraps to High Tone (index 2),
        // and next from there wraps back to Low Tone.
        tap(R.id.prev);
        assertPlaying("High Tone");
        tap(R.id.next);
        assertPlaying("Low Tone");
    }

    @Test
    public void stopStopsPlayback() {
        tapRow(0);
        tap(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertNull(host.audioService.getCurrentItem());
    }

    @Test
    public void aSoundThatCantPlayPutsItsErrorInTheTrackTitle() {
        final TextView title = activity.findViewById(R.id.track_title);
        // The device's player can't open the sound at all.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // With no media info the player can't open row 0, so the error shows at once, without
        // moving the clock.
        tapRow(0);
        assertEquals("Can't play \"Low Tone\".", title.getText().toString());
        assertTrue(host.audioService.isStopped());

        // The device's player opens the sound but fails while playing it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // The error is scheduled 1 ms into playback with what 1 and extra 0; elapse(10) moves
            // the clock past it.
            info.scheduleErrorAtOffset(1, 1, 0);
            return info;
        });
        tapRow(1);
        elapse(10);
        assertEquals("Can't play \"Middle Tone\".", title.getText().toString());
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void endOfTrackWithRepeatOffPlaysTheNextAndStopsAfterTheLast() {
        tapRow(1);
        // 3100 ms passes the 3000 ms sound plus a 100 ms margin, so Middle Tone completes and the
        // automatic advance plays High Tone; the second 3100 ms ends the last track and, with
        // repeat off, stops.
        elapse(3100);
        assertPlaying("High Tone");
        elapse(3100);
        assertTrue(host.audioService.isStopped());
        assertNull(host.audioService.getCurrentItem());
    }

    @Test
    public void endOfTrackWithRepeatOneTrackStartsItAgain() {
        // One tap before the row is tapped, so the mode is set when playback starts.
        tap(R.id.indicator_repeat); // one track
        tapRow(1);
        elapse(3100);
        assertPlaying("Middle Tone");
        // A position below 3000 shows the sound started again rather than stopping at its end.
        assertTrue(host.audioService.getCurrentPosition() < 3000);
    }

    @Test
    public void endOfLastTrackWithRepeatAllTracksPlaysTheFirst() {
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat); // all tracks
        // Row 2 is High Tone, the last track, so completing it has to wrap.
        tapRow(2);
        elapse(3100);
        assertPlaying("Low Tone");
    }

    /** "moved index" after next() from index "from" of three tracks. */
    private static String next(Playlist.RepeatMode repeatMode, int from, Playlist.AdvanceType type) {
        // Joining the result and the index lets one assertEquals check both; "false 2" means
        // nothing moved and the list is still on index 2.
        final Playlist playlist = threeTracks(repeatMode, from);
        return playlist.next(type) + " " + playlist.getCurrentIndex();
    }

    private static String previous(Playlist.RepeatMode repeatMode, int from) {
        final Playlist playlist = threeTracks(repeatMode, from);
        return playlist.previous() + " " + playlist.getCurrentIndex();
    }

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode, int current) {
        final Playlist playlist = new Playlist();
        for (int i = 0; i < 3; i++) {
            // Only the count matters to next() and previous(), so default-built items are enough.
            playlist.items.add(new AudioItem.Builder().build());
        }
        playlist.repeatMode = repeatMode;
        // -1 is allowed and stands for no current track, as the ONE_TRACK case shows.
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void repeatOffStopsAtEitherEnd() {
        // Repeat off: next moves 0 to 1 and 1 to 2 for either advance type, fails at 2, previous
        // moves 1 to 0 and fails at 0.
        assertEquals("true 1", next(OFF, 0, MANUAL));
        assertEquals("true 2", next(OFF, 1, AUTOMATIC));
        assertEquals("false 2", next(OFF, 2, MANUAL));
        assertEquals("false 2", next(OFF, 2, AUTOMATIC));
        assertEquals("true 0", previous(OFF, 1));
        assertEquals("false 0", previous(OFF, 0));
    }

    @Test
    public void repeatOneTrackStaysOnlyAtTheEndOfATrack() {
        // One track holds index 1 only on AUTOMATIC; a MANUAL next still moves 1 to 2 and fails at
        // the last track.
        assertEquals("true 1", next(ONE_TRACK, 1, AUTOMATIC));
        assertEquals("true 2", next(ONE_TRACK, 1, MANUAL));
        assertEquals("false 2", next(ONE_TRACK, 2, MANUAL));
        assertEquals("true 0", next(ONE_TRACK, -1, AUTOMATIC)); // no track yet: start at the first
        assertEquals("false 0", previous(ONE_TRACK, 0));
    }

    @Test
    public void repeatAllTracksWrapsAtEitherEndButNotInAnEmptyList() {
        // All tracks: next from 2 wraps to 0 for both types, and previous from 0 wraps to 2.
        assertEquals("true 0", next(ALL_TRACKS, 2, MANUAL));
        assertEquals("true 0", next(ALL_TRACKS, 2, AUTOMATIC));
        assertEquals("true 2", previous(ALL_TRACKS, 0));
        // With no items there is nothing to wrap to, so both calls return false even in
        // ALL_TRACKS.
        final Playlist empty = new Playlist();
        empty.repeatMode = ALL_TRACKS;
        assertFalse(empty.next(AUTOMATIC));
        assertFalse(empty.previous());
    }
}
