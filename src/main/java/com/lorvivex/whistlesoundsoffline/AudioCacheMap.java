package com.lorvivex.whistlesoundsoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map from a URI to its CacheItem (status, keep-offline flag, file, progress). A
 * status change is told to statusListener. Stored in the app's private files by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    CacheEventListener eventListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Creates the entry on first use. Callers must hold the lock, since items is a plain HashMap.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copied under the lock, so the result can be written to disk or merged without holding it.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Takes in the items of other; where both hold a URI, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock before this one is taken, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy = other.copyItems();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Creates the entry when missing; an unchanged status returns early, so the listener hears
     * only real changes.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        StatusListener listener;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        // Called outside the lock, so the listener may call back into this map.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        // Only the last name segment is stored; getPath rebuilds the full path in the cache
        // folder, e.g. "/x/audio_cache/a.mp3" stores "a.mp3".
        obtain(uri).fileName = new File(path).getName();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * True for any entry, whatever its status.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry is flagged to be kept offline.
     */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The cache folder: "audio_cache" in the app's external files, or in its internal files when
     * external storage is missing.
     */
    public String getDirectory() {
        File directory = NetworkState.context.getExternalFilesDir("audio_cache");
        if (directory == null) {
            directory = new File(NetworkState.context.getFilesDir(), "audio_cache");
        }
        return directory.getPath();
    }

    /**
     * A path in the cache folder named after the URI's last segment, prefixed with the URI's hash
     * so two URIs ending alike do not share a file.
     */
    public String createPath(String uri) {
        // E.g. a URI ending in "/song.mp3" whose hashCode is 0x1a2b gives "1a2b_song.mp3"; a
        // negative hash prints as eight hex digits, never with a minus sign.
        String name = Integer.toHexString(uri.hashCode()) + "_" + new File(uri).getName();
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The file of a URI's entry, or, for a key that is no entry, the cache file of that name.
     * Never null; "" when there is no file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A key with no entry is taken as a file name itself.
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Adds the entries of the cache file stored under filename; throws FileNotFoundException when
     * there is none.
     */
    void load(Context context, String filename) throws IOException {
        Map<String, CacheItem> loaded = new HashMap<>();
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Per entry: uri, status name, cached flag, file name, progress, in the order save
            // writes them. A count of zero or less reads nothing.
            for (int count = in.readInt(); count > 0; --count) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws for a status name the enum lacks, failing the whole load.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                loaded.put(uri, item);
            }
        }
        // Entries are added only after the whole file is read, so a failed read adds none.
        synchronized (this) {
            items.putAll(loaded);
        }
    }

    /**
     * Replaces the whole file with a snapshot; the write runs without holding the lock.
     */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> copy = copyItems();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                // Each entry needs a non-null fileName, since writeUTF throws on null; a string
                // that encodes past 65535 bytes also throws.
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    }
}
