package com.cyritix.wakeupringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The soundboard screen, started as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private Host host;
    private ActivityController<Audio31687> controller;
    private Audio31687 activity;

    @Before
    public void start() {
        host = new Host(RuntimeEnvironment.getApplication());
        launch();
    }

    /** Closes the screen, so its receivers don't outlive the test in the shared broadcast manager. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = host.launchSoundboard();
        activity = controller.get();
    }

    private RecyclerView laidOutRows() {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private String[] rowTitles() {
        final RecyclerView recycler = laidOutRows();
        final String[] titles = new String[recycler.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) recycler.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.title)).getText().toString();
        }
        return titles;
    }

    /** The action bar's menu, as AppCompat created and prepared it. */
    private Menu actionBarMenu() {
        Host.idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void tapRow(int position) {
        laidOutRows().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    /** The device turns to landscape, and the screen is recreated for it. */
    private void rotate() {
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange(host.app.getResources().getConfiguration()).get();
        host.runServices();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    @Test
    public void showsOneRowPerSoundInArrayOrder() {
        assertEquals("Wake Up Sounds", activity.getTitle().toString());
        assertArrayEquals(new String[] {"Low Tone", "Middle Tone", "High Tone"}, rowTitles());
    }

    @Test
    public void repeatIndicatorCyclesAndIsRememberedAfterRestart() {
        tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        close();
        launch();
        final Menu repeat = actionBarMenu().findItem(R.id.repeat_mode).getSubMenu();
        assertTrue(repeat.findItem(R.id.repeat_mode_all).isChecked());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.invalidateOptionsMenu();
        assertTrue(actionBarMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() {
        actionBarMenu().performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Wake Up Ringtones", sent.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(1);
        actionBarMenu().performIdentifierAction(R.id.share, 0);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Middle Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        actionBarMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusTextAndRowsSurviveRotation() {
        // The device's player can't open the sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        final String error = "Can't play \"Low Tone\".";
        assertEquals(error, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        rotate();
        assertEquals(error, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertArrayEquals(new String[] {"Low Tone", "Middle Tone", "High Tone"}, rowTitles());
    }

    @Test
    public void aPlayingSoundGoesOnThroughRotation() {
        tapRow(1);
        rotate();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Middle Tone", host.audioService.getCurrentItem().title);
        tap(R.id.pause); // the new screen is bound to the service again
        assertTrue(host.audioService.isPaused());
    }

    @Test
    public void upGoesToTheOtherActivityInTheParentList() {
        assertTrue(new AndromoActivity.NavigationHelper().isParentReachable(activity, "material"));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(new ComponentName(activity, Html22576.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upOnlyClosesTheScreenWhenTheOtherActivityIsNotInstalled() {
        // The system's part: the package manager no longer knows the web page activity.
        shadowOf(host.app.getPackageManager()).removeActivity(new ComponentName(host.app, Html22576.class));
        assertFalse(new AndromoActivity.NavigationHelper().isParentReachable(activity, "material"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
