package com.lorvivex.whistlesoundsoffline;

/**
 * One entry of the download cache; AudioCacheMap hands out copies.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * Keep-offline flag: the file is downloaded and kept in the cache.
     */
    public boolean cached;
    /**
     * Name of the downloaded file inside the cache directory; "" when there is none.
     */
    public String fileName = "";
    /**
     * Saved playback position.
     */
    public int progress;

    /**
     * NONE, not cached, no file name ("") and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is copied, so changing a copy leaves the map's entry as it was; a new field must
     * be added here too.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
