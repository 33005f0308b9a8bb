package com.lorvivex.whistlesoundsoffline;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {

    /**
     * uri names the item whose status changed; status is its new value.
     */
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
