/*
 * IntentService runs onHandleIntent for one request at a time on its worker thread. The type extra
 * is first mapped to a public storage directory, and an unknown type stops the work before
 * anything is written. setSound then copies the asset through copyAsset, replaces any media store
 * row for the same path, and sets the system default only when the insert returned a row. Every
 * outcome ends in one local broadcast that echoes the requested type, whether the work succeeded,
 * returned early or failed.
 */
package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a sound from the assets to the shared folder for its kind of sound, adds it to the media
 * store and makes it the default ringtone, notification sound or alarm sound. Broadcasts
 * RINGTONE_SET with the new media store URI as data, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the extras a caller puts on the starting intent. RINGTONE_TYPE is also copied onto
     * the result broadcast, so receivers know which kind of sound was set.
     */
    public static final String AUDIO_ITEM = "com.cyritix.wakeupringtones.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cyritix.wakeupringtones.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cyritix.wakeupringtones.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The result actions are private, so a receiver has to use these same strings to match them.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.cyritix.wakeupringtones.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.cyritix.wakeupringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name is given to IntentService for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The default -1 is none of RingtoneManager's types, so a missing extra makes getDirectory
        // return null and the result is ERROR.
        final int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        Uri uri = null;
        // A SecurityException is caught along with IOException, so a refused permission while
        // writing storage, the media store or settings ends as ERROR. Other runtime exceptions are
        // not caught here.
        try {
            uri = setSound(intent.<AudioItem>getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER), type);
        } catch (IOException | SecurityException e) {
            // uri stays null, so ERROR is sent
        }
        // Only uri decides the action. A missing extra, an insert that returned null and a caught
        // exception all leave it null and so send ERROR.
        final Intent broadcast = new Intent(uri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(RINGTONE_TYPE, type);
        // On ERROR the data is null, so the broadcast carries no URI.
        broadcast.setData(uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns the media store URI of the sound set, or null when an extra is missing or the
     * media store did not take it.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory = getDirectory(type);
        // These checks run before any storage is touched, so a bad request writes no file and no
        // media store row.
        if (item == null || TextUtils.isEmpty(item.uri) || directory == null) {
            return null;
        }
        // For example, folder "sounds" and item.uri "alarm/wake.mp3" give the asset path
        // "sounds/alarm/wake.mp3". An empty or null folder uses item.uri as it is.
        final String assetPath = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. If the folder cannot be made, opening the output file
        // throws IOException, which ends as ERROR.
        dir.mkdirs();
        // Only the last segment is kept, so "alarm/wake.mp3" becomes wake.mp3 in the chosen
        // folder. Two assets with the same file name therefore share one target file.
        final File file = new File(dir, new File(item.uri).getName());
        // The copy is finished before any media store work, so the DATA column never points at a
        // half-written file.
        copyAsset(assetPath, file);

        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Because getDirectory already rejected every other type, exactly one of these three flags
        // is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final ContentResolver resolver = getContentResolver();
        // The audio table, internal or external, is picked from the file's path.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any earlier row for the same path is deleted first, so setting the same sound again
        // replaces its row instead of adding a second one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        final Uri uri = resolver.insert(contentUri, values);
        if (uri != null) {
            // The system default changes only when the insert gave back a row URI. Otherwise null
            // is returned and ERROR is broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }

    /**
     * The public directory type for a RingtoneManager type, or null for any other value.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        // try-with-resources closes both streams even when a read or write throws.
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the asset and may fill less than the buffer, so only
            // count bytes are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static String getMimeType(String fileName) {
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension.
        // "wake.MP3" gives "mp3", which is lowercased for the lookup.
        final String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        // An extension that MimeTypeMap does not know gives null, and that null is what setSound
        // stores as MIME_TYPE.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
}
