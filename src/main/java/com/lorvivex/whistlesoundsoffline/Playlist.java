package com.lorvivex.whistlesoundsoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A page's list of tracks with its current index and play modes. A page builds it from its four
 * string arrays (PlaylistBuilder), or builds a shell that its playlist manager expands
 * (PlaylistExpander) and keeps as JSON in the app's private files (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** Why the list moves on: a skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Identity of the list; PlaylistBuilder sets it to the asset folder. */
    public String id;
    public String title;
    /** Asset folder of the list: an asset item plays from folder + "/" + uri. */
    public String folder;
    /** Class name of the page that owns the list. */
    public String ownerClassName;
    public String description, artwork, author, category, version, language, prefix, extension,
            sortOrder, sourceName, options, artist, cover, random, delay, repeat, lastModified;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Resume position in ms, handed on from the playback service. */
    public int startPosition;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or a valid index; previous() writes it directly, and on an empty list its
     * ALL_TRACKS case gives -1 too.
     */
    private int currentIndex = -1;

    /** True when an entry of the arrays is a remote playlist, which the EXPAND step reads. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; forTrackType throws on an unknown word, so this does too.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A playlist row with an empty file does not count.
            if (PlayerType.forTrackType(types[i]) == PlayerType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called by the pages before they compare lists; a list needs no preparing. */
    public static void prepare() {
    }

    /** Same list, by id. */
    public boolean isSamePlaylist(final Playlist other) {
        // Lists without an id never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same object. */
    public boolean sameAs(final Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** Null out of range. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 is never current, so with no current track every index gives false.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** By value: the item with all the same fields. */
    public int indexOf(final AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins; a null uri matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A finished track repeats with ONE_TRACK; past the last track the
     * list starts again with ALL_TRACKS and otherwise ends with no current track.
     */
    public void advance(final AdvanceReason reason) {
        // ONE_TRACK holds only on completion; a MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        final int next = currentIndex + 1;
        // E.g. with 3 tracks at index 2: ALL_TRACKS goes to 0, other modes to -1; from -1 it goes
        // to 0.
        setCurrentIndex(next < items.size() ? next : repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1);
    }

    /** Moves to the track before; before the first one only ALL_TRACKS goes round to the last. */
    public void previous() {
        // With no current track (-1), ALL_TRACKS also goes to the last track; otherwise the index
        // stays.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /** One item a row of the page's parallel arrays; arrays of unequal length throw. */
    private void addItems(final String[] files, final String[] titles, final String[] descriptions,
            final String[] types) {
        // Rows are counted by files: extra rows in the other arrays are left out, a shorter array
        // throws ArrayIndexOutOfBoundsException, and an unknown type throws
        // IllegalArgumentException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], PlayerType.forTrackType(types[i])));
        }
    }

    /** The public instance fields of a list or item (text, numbers, enum names) by field name. */
    static JSONObject toJson(final Object source) throws JSONException {
        final JSONObject json = new JSONObject();
        try {
            // getFields also gives inherited public fields, so an expander writes the Playlist
            // fields; private ones such as items and currentIndex are left out, which is why save
            // writes the items itself and no current index is kept.
            for (final Field field : source.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    final Object value = field.get(source);
                    // putOpt leaves out null values, so a null field reads back as the target's
                    // default.
                    json.putOpt(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Sets the public instance fields of a list or item that the JSON names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void fromJson(final JSONObject json, final Object target) throws JSONException {
        try {
            for (final Field field : target.getClass().getFields()) {
                final String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                    continue;
                }
                // Only enum, int and String fields are read; any other type gets a String, which
                // field.set rejects with IllegalArgumentException, as Enum.valueOf does an unknown
                // name.
                final Class type = field.getType();
                field.set(target, type.isEnum() ? Enum.valueOf(type, json.getString(name))
                        : type == int.class ? json.getInt(name) : json.getString(name));
            }
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a page's list: a shell for the playlist manager to expand, or the full list from the
     * page's arrays (fromResources).
     */
    public static class PlaylistBuilder {
        /** The asset folder, "Audio5453NN/playlist_986902_856181_5453NN"; also the list's id. */
        public String folder;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder fromResources(final Context context, final int files, final int titles,
                final int descriptions, final int types) {
            final Resources resources = context.getResources();
            // Each call appends its rows, so two calls give one longer list.
            playlist.addItems(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
            return this;
        }

        /**
         * Returns the same list on every call; id is the folder, so isSamePlaylist compares
         * folders.
         */
        public Playlist build() {
            playlist.folder = folder;
            playlist.id = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds the full list of a shell on a playlist manager's worker thread. The manager sets the
     * shell's fields on the expander, which the list keeps; cancel() may come from the main thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Volatile: build runs on the worker thread while other threads ask isRunning, isPending
         * and cancel.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled or when the arrays do not make a list. */
        public Playlist build() {
            started = true;
            try {
                final Playlist playlist = new Playlist();
                // The JSON round trip copies the public fields the manager set on the expander
                // onto a fresh list; items are not copied.
                fromJson(toJson(this), playlist);
                // Asset items then play from id + "/" + uri.
                if (playlist.folder == null) {
                    playlist.folder = id;
                }
                // Null arrays (no addTracks) or a bad row throw here, and build returns null.
                playlist.addItems(files, titles, descriptions, types);
                // Cancel is checked only once the list is built; a cancel after this point still
                // yields the list.
                return cancelled ? null : playlist;
            } catch (final JSONException | RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Set on every exit, so after a failed build isRunning is false too.
                finished = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files with the time of saving, and reads it
     * back. A manager may set the state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final String TIMESTAMP = "timestamp";
        private static final String ITEMS = "items";

        /**
         * Volatile so a CANCELLED set from the main thread is seen by the loading thread.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, epoch ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is no playlist leaves the loader failed and throws. */
        public void open(final Context context, final String file) throws IOException {
            // LOADING replaces a CANCELLED set earlier; only a cancel after this line survives
            // finish.
            state = LoaderState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A read failure, such as a missing file, throws before finish, so the state stays
            // LOADING.
            try (InputStream in = context.openFileInput(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                final Playlist loaded = new Playlist();
                fromJson(json, loaded);
                final JSONArray items = json.getJSONArray(ITEMS);
                for (int i = 0; i < items.length(); i++) {
                    final AudioItem item = new AudioItem();
                    fromJson(items.getJSONObject(i), item);
                    loaded.items.add(item);
                }
                // A missing timestamp throws JSONException and fails the load.
                timestamp = json.getLong(TIMESTAMP);
                // The loaded list replaces the old one only after every step has passed; a failed
                // open keeps the old one.
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch (final JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** The list that open() read. */
        public Playlist read(final Context context) {
            // Null until a list is passed to the constructor or open succeeds.
            return playlist;
        }

        public void save(final Context context, final String file) throws IOException {
            state = LoaderState.SAVING;
            try {
                // Needs a list from the constructor or a successful open.
                final JSONObject json = toJson(playlist);
                final JSONArray items = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    items.put(toJson(item));
                }
                json.put(ITEMS, items);
                // Taken before writing, so timestamp changes even if the write throws.
                timestamp = System.currentTimeMillis();
                json.put(TIMESTAMP, timestamp);
                // MODE_PRIVATE replaces any earlier file of that name whole.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderState.DONE);
            } catch (final JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel that came meanwhile stays. */
        private void finish(final LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
