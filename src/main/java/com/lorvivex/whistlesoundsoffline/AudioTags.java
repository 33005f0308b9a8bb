package com.lorvivex.whistlesoundsoffline;

/**
 * Tags read from an audio file; a tag that the file lacks is null.
 */
public class AudioTags {
    public String title;
    public String album;
    public String artist;
    /**
     * Kept as the text read from the file; no number is parsed from it.
     */
    public String year;
}
