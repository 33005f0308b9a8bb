package com.lorvivex.whistlesoundsoffline;

/**
 * Receives the tags that a track-info task read from a file, or null when none could be read.
 */
public interface TrackInfoListener {
    /**
     * This runs on the main thread, and tags is null on any failure.
     */
    void onTrackInfo(AudioTags tags);
}
