/*
 * Declares the cache operations; each one except setCurrentFile, requestMerge and getCachePath
 * takes an item URI, and those three take a file name.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.PendingIntent;

/**
 * The download cache as the pages reach it through AudioCacheService's binder.
 */
public interface AudioCacheApi {

    void setCurrentFile(String filename);

    void requestMerge(String filename);

    boolean hasItem(String uri);

    boolean isInCache(String uri);

    CacheItem getItem(String uri);

    void setItemFlag(String uri, boolean cached);

    void setItemStatus(String uri, CacheItem.CacheItemStatus status);

    /**
     * Takes only the URI, unlike download below, which also takes overwrite, autoPlay and a
     * PendingIntent.
     */
    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void setProgress(String uri, int progress);

    String getCachePath(String fileName);
}
