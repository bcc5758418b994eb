/*
 * Checks the soundboard row's context menu against a fake device: MediaProvider stands for the
 * media store, and setUp mounts storage, grants storage permission and allows writing settings,
 * which single tests then take away before launching. A test long-presses a row, picks an entry by
 * its title with pick, which also runs the services, and then checks what reached the media store.
 * assertDefault follows the system default for a sound type to the inserted row, its file copy and
 * its flag. Tests of refusals check the toast text and that no row was inserted.
 */
package com.cyritix.wakeupringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row's context menu sets its sound as ringtone, notification or alarm sound, or shares it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /** The device's media store: keeps what is inserted and calls every entry audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the URI insert returns, so a default sound URI leads straight to the values
         * stored for it.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        /**
         * Only insert and getType matter here; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            // rows.size() + 1 numbers inserts 1, 2, 3 in order, and since nothing is ever removed,
            // no id repeats; synchronized keeps the size-based ids distinct if inserts come from
            // more than one thread.
            final Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
    }

    /**
     * pick finds an entry by exact title, so these must match the menu text; a mismatch gives
     * index -1.
     */
    private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound",
            ALARM = "Set as alarm sound";

    private Host host;
    private MediaProvider media;
    private Audio31687 activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        host = new Host(RuntimeEnvironment.getApplication());
        // The device: a media store, mounted storage, storage permission and write-settings granted
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
    }

    /** What the system's write-settings screen changes: the app's WRITE_SETTINGS app-op. */
    private void setCanWrite(boolean allowed) {
        // Set for this process's uid and the app's own package; denied uses MODE_ERRORED.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void launch() {
        // Called after a test has set up the device, so the screen sees that state when it starts.
        activity = host.launchSoundboard().get();
        recycler = activity.findViewById(R.id.recycler);
        // Measured and laid out so the rows exist as children for getChildAt.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
    }

    /** Long-presses a row; returns the context menu the system shows. */
    private AlertDialog longPress(int row) {
        // performLongClick returns false when no listener handled it, which fails here.
        assertTrue(recycler.getChildAt(row).performLongClick());
        // Idling lets the menu dialog show before it is fetched.
        Host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        final List<String> titles = new ArrayList<>();
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu's list adapter holds MenuItems, so each entry is read by its title.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(AlertDialog menu, String entry) {
        shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
        // Running services lets the job the entry started finish before the asserts.
        host.runServices();
    }

    private void assertDefault(int type, String file, String flag) {
        // The system default URI for the type is the key of the row the app inserted; its DATA
        // column names the copied file.
        final ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        final File copy = new File(row.getAsString(MediaColumns.DATA));
        assertEquals(file, copy.getName());
        // The copy must be a non-empty file, named like the sound's own file.
        assertTrue(copy.length() > 0);
        assertTrue(row.getAsBoolean(flag));
    }

    @Test
    public void eachEntryMakesItsRowTheMatchingDefaultSound() {
        launch();
        // Rows 0, 1 and 2 hold tone_low, tone_mid and tone_high, each set as a different type.
        pick(longPress(0), RINGTONE);
        pick(longPress(1), NOTIFICATION);
        pick(longPress(2), ALARM);
        assertDefault(TYPE_RINGTONE, "tone_low.wav", IS_RINGTONE);
        assertDefault(TYPE_NOTIFICATION, "tone_mid.wav", IS_NOTIFICATION);
        assertDefault(TYPE_ALARM, "tone_high.wav", IS_ALARM);
    }

    /** Without write-settings, the entry shows the dialog; its OK opens the settings screen. */
    private ShadowActivity.IntentForResult openWriteSettingsScreen() {
        // Denied before launch, so picking the entry shows the dialog instead of setting the
        // sound.
        setCanWrite(false);
        launch();
        pick(longPress(1), NOTIFICATION);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK button's start of the settings screen go through before it is read.
        Host.idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensTheSettingsScreenAndItsGrantFinishesTheJob() {
        final ShadowActivity.IntentForResult settings = openWriteSettingsScreen();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.cyritix.wakeupringtones"), settings.intent.getData());
        // The screen's result comes back under request code 50.
        assertEquals(50, settings.requestCode);
        // The user grants the permission on the settings screen and comes back
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.runServices();
        assertDefault(TYPE_NOTIFICATION, "tone_mid.wav", IS_NOTIFICATION);
    }

    @Test
    public void returningFromTheSettingsScreenWithoutTheGrantSetsNothing() {
        final Intent settings = openWriteSettingsScreen().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.runServices();
        // A cancelled return must insert nothing.
        assertTrue(media.rows.isEmpty());
    }

    /** The system's permission dialog answers the app's storage request. */
    private void answerStorageRequest(boolean allow) {
        // The permission request shows up as an activity started for a result, and the shadow
        // keeps the permissions asked for.
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (allow) {
            // Granted before the result arrives, as the system does when the user allows.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // Activity hands this result, with its names and results extras, to the permission
        // callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.runServices();
    }

    @Test
    public void storagePermissionIsAskedAndOnlyItsGrantSetsTheSound() {
        // Denied before launch, so picking the entry has to ask for it.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        launch();
        pick(longPress(1), NOTIFICATION);
        // A denied request inserts nothing; the same entry is then picked again and this time
        // allowed.
        answerStorageRequest(false);
        assertTrue(media.rows.isEmpty());

        pick(longPress(1), NOTIFICATION);
        answerStorageRequest(true);
        assertDefault(TYPE_NOTIFICATION, "tone_mid.wav", IS_NOTIFICATION);
    }

    @Test
    public void unmountedStorageSetsNothingAndSaysWhy() {
        // Unmounted before launch, so the entry finds no storage to copy into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch();
        pick(longPress(1), NOTIFICATION);
        assertEquals("Can't set the notification sound: no external storage is mounted.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() throws Exception {
        // A playlist saved by an earlier run holds a live stream
        final AudioItem.Builder live = new AudioItem.Builder();
        live.uri = "http://127.0.0.1:9/live";
        live.type = AudioItem.Type.LIVE_STREAM;
        final Playlist saved = new Playlist();
        saved.id = Audio31687.class.getName();
        saved.items.add(live.build());
        // Saved before launch so the screen loads this file instead of expanding the resource
        // arrays.
        new Playlist.PlaylistFile(saved).save(host.app, "Audio31687_playlist.json");
        launch();
        pick(longPress(0), ALARM);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void withoutTelephonyThereIsNoRingtoneEntryAndARingtoneRequestIsRefused() {
        launch();
        // Opened while the device still has a phone, so this menu still offers the ringtone entry.
        final AlertDialog menuWithPhone = longPress(0);
        // The device loses its phone before the entry is chosen
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menuWithPhone, RINGTONE);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
        // A menu opened now has no ringtone entry.
        assertEquals(Arrays.asList(NOTIFICATION, ALARM, "Share"), entries(longPress(0)));
    }

    @Test
    public void shareSendsTheRowLabel() {
        launch();
        pick(longPress(1), "Share");
        // The share is started as an activity, which the application's shadow records.
        final Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is "Listening to " followed by the title of row 1.
        assertEquals("Listening to Middle Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
