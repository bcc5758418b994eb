package com.cyritix.wakeupringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with the track being played and the play modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    public enum Ordering {
        MANUAL
    }

    /**
     * MANUAL is a move the user asked for; AUTOMATIC is the move at the end of a track, the only
     * one that repeats a single track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String folder;
    /**
     * Never null unless set so; getItem and next rely on it.
     */
    public List<AudioItem> items = new ArrayList<>();
    public Ordering ordering = Ordering.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public long expandedAt;
    /**
     * The position, in milliseconds, that playback resumes from; -1 when there is none.
     */
    public int resumeState = -1;
    public String sourceData;
    public String trackSettings;
    public String trackOrder;
    public String trackFlags;
    public String trackExtras;

    /**
     * -1 means no track; next moves from -1 to index 0.
     */
    private int currentIndex = -1;

    /**
     * Package-private: playlists are made by PlaylistFile.load and PlaylistExpander.build.
     */
    Playlist() {
    }

    /**
     * Rebuilds the playlist that the file has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        copyFrom(file.playlist);
    }

    private void copyFrom(Playlist p) {
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        folder = p.folder;
        // The list is copied, so adding or removing tracks here leaves the file's playlist alone.
        // The AudioItem objects themselves are shared.
        items = new ArrayList<>(p.items);
        ordering = p.ordering;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        expandedAt = p.expandedAt;
        resumeState = p.resumeState;
        sourceData = p.sourceData;
        trackSettings = p.trackSettings;
        trackOrder = p.trackOrder;
        trackFlags = p.trackFlags;
        trackExtras = p.trackExtras;
        // Copied as is, even when it is out of range for items; getItem returns null for such an
        // index.
        currentIndex = p.currentIndex;
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The class keeps no lazily built state, so there is nothing to prepare before playlists are
     * compared.
     */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index outside the list, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted. An out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track as the repeat mode says: at the end of a track ONE_TRACK stays on
     * it; past the last track ALL_TRACKS wraps to the first and the other modes stop. Returns
     * false when there is no track to move to.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            // The index is left alone, so the same track plays again. With no valid current track
            // this falls through to a normal move.
            return true;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The index stays where it was. With 3 tracks at index 2, OFF returns false and
                // stays at 2, while ALL_TRACKS moves to 0.
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the track before; before the first one ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            // ONE_TRACK has no effect here. From index 0, only ALL_TRACKS moves, to the last
            // track.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Two playlists are the same when they have the same id, whatever their items.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any playlist, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The key of a track in the audio cache: its address.
     */
    public String getCacheKey(int index) {
        final AudioItem item = getItem(index);
        // "" for an index outside the list.
        return item != null ? item.uri : "";
    }

    /**
     * A playlist saved to, or read from, a JSON file in the app's private files.
     */
    public static class PlaylistFile {

        public enum State {
            STARTING,
            RUNNING,
            COMPLETED,
            CANCELLED,
            FAILED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.STARTING;
        /**
         * When the file was saved.
         */
        public long timestamp;
        /**
         * Set by the constructor or by a load that completes. It stays null on a new PlaylistFile
         * until then.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file, and IOException, with state FAILED,
         * for one that can't be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            final String text = AppUtils.readPrivateFile(context, filename);
            try {
                final JSONObject json = new JSONObject(text);
                final Playlist p = new Playlist();
                // Keys missing from the file read as null. save drops keys whose value is null, so
                // null fields come back as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.folder = json.optString("folder", null);
                // An unknown name makes valueOf throw IllegalArgumentException, which is reported
                // below as "Not a playlist file". A missing key throws JSONException.
                p.ordering = Ordering.valueOf(json.getString("ordering"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.expandedAt = json.getLong("expandedAt");
                p.resumeState = json.getInt("resumeState");
                p.currentIndex = json.getInt("currentIndex");
                p.sourceData = json.optString("sourceData", null);
                p.trackSettings = json.optString("trackSettings", null);
                p.trackOrder = json.optString("trackOrder", null);
                p.trackFlags = json.optString("trackFlags", null);
                p.trackExtras = json.optString("trackExtras", null);
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        // A load cancelled between items leaves playlist and timestamp untouched.
                        return;
                    }
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.album = item.optString("album", null);
                    builder.artist = item.optString("artist", null);
                    builder.year = item.optString("year", null);
                    builder.type = AudioItem.Type.valueOf(item.getString("type"));
                    p.items.add(builder.build());
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field and item is parsed, so a failed or cancelled
                // load keeps the earlier playlist.
                playlist = p;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // No check for cancellation: a save always runs and overwrites state.
            state = State.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                // org.json drops a key put with a null value, so null fields are left out of the
                // file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("ordering", playlist.ordering.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandedAt", playlist.expandedAt);
                json.put("resumeState", playlist.resumeState);
                json.put("currentIndex", playlist.currentIndex);
                json.put("sourceData", playlist.sourceData);
                json.put("trackSettings", playlist.trackSettings);
                json.put("trackOrder", playlist.trackOrder);
                json.put("trackFlags", playlist.trackFlags);
                json.put("trackExtras", playlist.trackExtras);
                final JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    final JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(json.toString());
                }
                state = State.COMPLETED;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // An IOException is rethrown as it is; a JSONException is wrapped so callers
                // handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist, either from fields set on it or by expanding four parallel resource
     * arrays: index i of the files, titles, descriptions and track types is one track.
     */
    public static class PlaylistExpander {

        public enum State {
            STARTING,
            STARTED,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        /**
         * Volatile so cancel() from another thread is seen by the loop in expand().
         */
        public volatile State state = State.STARTING;
        public String id;
        public String name;
        public String folder;
        public Ordering ordering = Ordering.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public List<AudioItem> items;
        public long timestamp;
        public String sourceData;
        public String trackSettings;
        public String trackOrder;
        public String trackFlags;
        public String trackExtras;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String sourceData) {
            this.id = id;
            this.sourceData = sourceData;
        }

        public PlaylistExpander setTrackArrays(String[] files, String[] titles,
                                               String[] descriptions, String[] trackTypes) {
            // The arrays are kept, not copied, and the method returns this for chaining.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns null when cancelled or when the arrays are missing or of unequal length.
         */
        public Playlist expand() {
            if (isCancelled()) {
                // State stays CANCELLED, so callers can tell this null apart from the one for bad
                // arrays.
                return null;
            }
            state = State.RUNNING;
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                // Bad arrays give null with state COMPLETED. For example, 3 files with 2 titles.
                state = State.COMPLETED;
                return null;
            }
            items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // On cancel, items holds the tracks built so far.
                    return null;
                }
                final AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                // An unknown type name makes valueOf throw IllegalArgumentException out of expand,
                // with state left RUNNING.
                builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                items.add(builder.build());
            }
            timestamp = System.currentTimeMillis();
            state = State.COMPLETED;
            return build();
        }

        public Playlist build() {
            final Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.ordering = ordering;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            // Without expanded items, the playlist keeps its empty list.
            if (items != null) {
                p.items = new ArrayList<>(items);
            }
            // 0 when expand never completed. Title, description and resumeState keep their
            // defaults, and currentIndex stays -1.
            p.expandedAt = timestamp;
            p.sourceData = sourceData;
            p.trackSettings = trackSettings;
            p.trackOrder = trackOrder;
            p.trackFlags = trackFlags;
            p.trackExtras = trackExtras;
            return p;
        }
    }
}
