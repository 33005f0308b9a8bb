/*
 * Fills the activity's track-info fields for one item and then shows dialog 2, after removing
 * dialog 3 and hiding the progress state. Title and description come from the item; artist, album
 * and year come from the tags, or are empty strings when tags is null. The shoutcast field is
 * cleared in both cases.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545380_AudioTagsCallback
        implements TrackInfoListener
{
    final Audio545380 outer;
    final AudioItem item;

    Audio545380_AudioTagsCallback(Audio545380 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioTags tags)
    {
        outer.removeDialog(3);
        outer.hideProgressState();
        outer.trackInfoTitle = item.title;
        if (tags != null)
        {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.getEventName();
        outer.showingTrackInfo = true;
        outer.refreshAdapter();
        outer.showDialog(2);
    }
}
