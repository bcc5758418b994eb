package com.cyritix.wakeupringtones;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items of an audio cache, keyed by the remote URI of each sound, and the folder their files
 * are downloaded to. The methods are synchronized, as the loader, saver and updater use maps on
 * their worker threads; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared map with no items and no directory, standing for no open cache. It must not be
     * changed.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap("", null);

    /**
     * These are volatile so a listener set on one thread is seen by the threads that read it
     * outside the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final String directory;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeleteListener deleteListener) {
        this(AudioCacheService.getCacheLocation(), initialCapacity, deleteListener);
    }

    public AudioCacheMap(String directory, DeleteListener deleteListener) {
        // 16 is HashMap's default initial capacity.
        this(directory, 16, deleteListener);
    }

    private AudioCacheMap(String directory, int initialCapacity, DeleteListener deleteListener) {
        this.directory = directory;
        this.items = new HashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(String key) {
        // A missing key reads as the empty item, so the getters never add an item; only the
        // setters do.
        return getItem(key).cached;
    }

    /**
     * The item itself, or CacheItem.empty() for a key that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).filePath;
    }

    public String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * A path in the directory, named after the last segment of the URI, that no file and no item
     * has yet: "a.mp3", else "a_1.mp3", "a_2.mp3" and so on.
     */
    public synchronized String createItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Requiring dot > 0 keeps a name starting with a dot, such as ".mp3", whole with no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Both the disk and the items' paths are checked. The returned path is not reserved: it
        // stays free to other calls until it is set on an item or a file is written there.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(directory, base + "_" + i + extension);
        }
        return file.getPath();
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        // The listener runs after the lock is released, so it may call back into the map or block
        // without holding up other threads.
        synchronized (this) {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the size. A size of 0 means nothing of the item is cached any more: it is no longer
     * flagged as cached, and a file it still has is deleted, the result going to deleteListener.
     */
    public void setItemValue(String key, int value) {
        String path = null;
        synchronized (this) {
            CacheItem item = item(key);
            item.size = value;
            // The path is read under the lock, but the delete runs outside it so file I/O does not
            // block other threads.
            if (value == 0) {
                item.cached = false;
                path = item.filePath;
            }
        }
        // A null or empty path, or one with no file, means no delete and no callback.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            boolean result = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(key, path, result);
            }
        }
    }

    public void setItemValue(String key, int size, CacheItem.Status status) {
        // Size comes first, so with a size of 0 the file is already deleted when the status
        // listener hears of the new status.
        setItemValue(key, size);
        setItemStatus(key, status);
    }

    /**
     * Adds copies of the items of the other map whose keys this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and merged under this one. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Items are copied, so later changes in one map do not reach the other.
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
    }

    /**
     * Reads the items saved in the app's private file into this map. Throws FileNotFoundException
     * for a missing file, and IOException for one that is not an audio cache. A cancelled load
     * stops, leaving the items read so far.
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        // A missing file throws FileNotFoundException here, before any parsing.
        String text = AppUtils.readPrivateFile(context, filename);
        try {
            JSONObject json = new JSONObject(text);
            // Cancellation is checked before each entry. Items go in one at a time under the lock,
            // so readers can see a partial load, and a key already present is replaced.
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !cancellable.isCancelled(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                item.filePath = entry.getString("filePath");
                item.size = entry.getInt("size");
                // An unknown status name throws IllegalArgumentException, reported below as not an
                // audio cache.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Items read before the bad entry stay in the map.
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    /**
     * Writes the items to the app's private file as a JSON object keyed by URI. A cancelled save
     * leaves the file as it was.
     */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock so it holds one consistent state; the file is
            // written after the lock is released. Every item needs a non-null status here.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("cached", item.cached);
                    value.put("filePath", item.filePath);
                    value.put("size", item.size);
                    value.put("status", item.status.name());
                    json.put(entry.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // This is checked once, before the file is opened, since MODE_PRIVATE truncates it. A
        // cancel after this point does not stop the write.
        if (cancellable.isCancelled()) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(json.toString());
        }
    }

    /**
     * The item of the key, added first if missing. Called with the lock held.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            // This is a linear scan over all items, called with the lock held.
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.cached = item.cached;
        result.filePath = item.filePath;
        result.size = item.size;
        result.status = item.status;
        return result;
    }
}
