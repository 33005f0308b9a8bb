package com.lorvivex.whistlesoundsoffline;

/**
 * Kind of a track, as named in a page's R.array.Audio5453NN_track_types; PodcastPreferences also
 * gives a page's preferred player by it.
 */
public enum PlayerType {
    /** A sound bundled in the APK, under the playlist's asset folder. */
    ASSET("asset"),
    /** A remote audio file, which can be downloaded and cached. */
    FILE("file"),
    /** A live stream. */
    STREAM("live"),
    /** A remote playlist entry, which makes the page's list expandable. */
    PLAYLIST("playlist");

    /** The word for this kind in the track-types arrays. */
    public final String trackType;

    PlayerType(final String trackType) {
        this.trackType = trackType;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Exact, case-sensitive match on the word, not the constant's name (STREAM is "live"); an
     * unknown word throws, so a bad track-types entry fails as the list is built.
     */
    static PlayerType forTrackType(final String trackType) {
        for (final PlayerType type : values()) {
            if (type.trackType.equals(trackType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown track type: " + trackType);
    }
}
