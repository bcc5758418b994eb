package com.cyritix.wakeupringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An IntentService that downloads one file per request on its worker thread, to a temporary file
 * renamed to the target path once complete, and broadcasts the progress and the result. Every
 * broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Handled in onStartCommand; onHandleIntent only skips it.
     */
    private static final String ACTION_CANCEL = "com.cyritix.wakeupringtones.FileDownloader.action.CANCEL";

    /**
     * PROGRESS is broadcast each time this many more bytes are written, and at the end.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private LocalBroadcastManager broadcastManager;

    /**
     * The cancel flag of each request queued or running. IntentService hands onHandleIntent the
     * same Intent object that onStartCommand got, and Intent compares by identity.
     */
    private final Map<Intent, Cancellable> requests = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each request arrives, so a cancel reaches a download that is
     * queued or running. The cancel request itself is then passed on and ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Matches requests by FROM_URI. A cancel for a URI that is not queued or running
                // does nothing.
                cancel(intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI"));
            } else {
                // The flag is made on arrival, so a cancel that comes before the worker starts the
                // download still has an entry to flip.
                flagFor(intent);
            }
        }

        // The superclass queues every intent for the worker, cancel requests too; that is why
        // onHandleIntent checks the action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        try {
            // Gets the flag made in onStartCommand, so a cancel flipped while the request was
            // queued is seen here.
            download(intent, flagFor(intent));
        } finally {
            // In finally, so the entry is removed even when download throws, and a later request
            // for the same URI gets a new flag.
            done(intent);
        }
    }

    private void download(Intent intent, Cancellable cancellable) {
        String fromUri = intent.getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.cyritix.wakeupringtones.extra.TO_PATH"));
        // A request cancelled while it was queued never opens a connection.
        if (cancellable.isCancelled()) {
            broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        // An existing target without OVERWRITE counts as already downloaded and is not fetched
        // again.
        if (file.exists() && !intent.getBooleanExtra("com.cyritix.wakeupringtones.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

        // Bytes go to "<target>.tmp", for example "a.mp3.tmp", so the target path only ever
        // receives a complete file by rename.
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts are 15 s to connect and 30 s per read. A stall throws an IOException, which
            // is broadcast as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cyritix.wakeupringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any 2xx passes, for example 200 or 206. Any other code, such as 404, is broadcast as
            // ERROR.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable =
                intent.getStringArrayListExtra("com.cyritix.wakeupringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type: " + contentType);
                return;
            }

            // -1 when the server sends no length; the completeness check below is then skipped.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read, so the chunk read last is dropped and
                // the download stops within one read.
                while ((count = in.read(buffer)) != -1 && !cancellable.isCancelled()) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With 8 KiB reads, a report goes out about every 8 reads. 200000 bytes are
                    // reported at 65536, 131072 and 196608, then at 200000 below.
                    if (progress - reported >= PROGRESS_STEP) {
                        broadcastProgress(intent, progress, total);
                        reported = progress;
                    }
                }
            }
            // The target is left as it was; only the temp file goes.
            if (cancellable.isCancelled()) {
                temp.delete();
                broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
                return;
            }
            if (total >= 0 && progress != total) {
                throw new IOException("Incomplete download: " + progress + " of " + total + " bytes");
            }
            // Always sent at the end, even when the loop has just reported the same count, so
            // receivers can get a last value twice.
            broadcastProgress(intent, progress, total);
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The cancel flag of the request, made if there is none yet.
     */
    private synchronized Cancellable flagFor(Intent request) {
        Cancellable flag = requests.get(request);
        if (flag == null) {
            flag = new CancelFlag();
            requests.put(request, flag);
        }
        return flag;
    }

    /**
     * Cancels every request for the URI that is queued or running.
     */
    private synchronized void cancel(String fromUri) {
        for (Map.Entry<Intent, Cancellable> entry : requests.entrySet()) {
            // Compared with areEqual, so a null URI matches requests that have no FROM_URI extra.
            if (ObjectUtils.areEqual(fromUri, entry.getKey().getStringExtra("com.cyritix.wakeupringtones.extra.FROM_URI"))) {
                entry.getValue().cancel();
            }
        }
    }

    private synchronized void done(Intent request) {
        requests.remove(request);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent broadcast = result(request, "PROGRESS");
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result(request, "ERROR");
        broadcast.putExtra("com.cyritix.wakeupringtones.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent result(Intent request, String name) {
        // The action is the prefix plus the name, for example "...broadcast.DOWNLOADED".
        Intent broadcast = new Intent("com.cyritix.wakeupringtones.FileDownloader.broadcast." + name);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of a broadcast
        // must be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which request the broadcast is
        // about.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }
}
