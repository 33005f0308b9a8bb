package com.lorvivex.whistlesoundsoffline;

/**
 * Statistics of a live stream's server, as its 7.html page gives them. The shared instance from
 * empty() stands for "no information"; callers compare against it by identity.
 */
public class TrackMetadata {
    /**
     * Callers compare by identity, so no other instance may stand for "no information".
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the server has a source on line. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbps. */
    public int bitrate;
    /** A stream uri not to ask again; the pages read it, but a bad reply goes to onError. */
    public String badHtml;
    /**
     * It starts as an empty string, and only code in this package can set it.
     */
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, or "" if the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
