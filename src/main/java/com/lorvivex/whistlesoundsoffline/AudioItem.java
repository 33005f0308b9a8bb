/*
 * Carries one track's tags, its uri and its PlayerType, and moves it through a Parcel field by
 * field. equals compares the type, the uri and all five text fields, while hashCode hashes only
 * uri, title and type, so equal items always share a hash. matches is looser and compares the uri
 * alone. The fields are written and read back in the same order, with type travelling as its enum
 * name.
 */
package com.lorvivex.whistlesoundsoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable so that intents (SetRingtoneService) and saved instance
 * state can carry it.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** File name under the playlist's asset folder, or the URL of a remote track; the cache key. */
    public String uri;
    /**
     * Defaults to ASSET, so the no-argument constructor and empty() give an asset item whose uri
     * is null.
     */
    public PlayerType type = PlayerType.ASSET;

    AudioItem() {
    }

    AudioItem(final String uri, final String title, final String description, final PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // Objects.equals is true when both are null and false when only one is; otherwise it uses
        // equals, which checks every field.
        return Objects.equals(a, b);
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    public boolean isDownloadable() {
        return type == PlayerType.FILE;
    }

    /** Remote tracks have a URL worth adding to a share text. */
    public boolean hasSubtitle() {
        return !isAsset();
    }

    /** Same track, by uri. */
    public boolean matches(final AudioItem other) {
        // Unlike areSame, two items with null uris do not match, and tags may differ as long as
        // the uri is the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, which keeps equal items in the same
        // hash bucket.
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        // This write order must stay in step with createFromParcel.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            // valueOf needs the exact enum name written by writeToParcel; renaming a PlayerType
            // constant breaks reading an older parcel.
            item.type = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
