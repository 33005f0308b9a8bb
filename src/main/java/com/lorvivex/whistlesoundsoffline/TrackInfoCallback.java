package com.lorvivex.whistlesoundsoffline;

/**
 * Receives a track-info task's result on the main thread.
 */
public interface TrackInfoCallback {
    void onGotInfo(TrackMetadata info);

    /** A failed fetch; by default shown as no information. */
    default void onError(Exception e) {
        onGotInfo(TrackMetadata.empty());
    }
}
