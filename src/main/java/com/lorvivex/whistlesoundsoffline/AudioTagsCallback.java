/*
 * Fills the Audio545377 track fields from one item and the tags that arrived for it. It then sets
 * showingTrackInfo, refreshes the adapter and shows dialog 2.
 */
package com.lorvivex.whistlesoundsoffline;

final class AudioTagsCallback implements TrackInfoListener
{
    final Audio545377 outer;

    final AudioItem item;

    AudioTagsCallback( Audio545377 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( AudioTags info )
    {
        outer.removeDialog( 3 );
        outer.hideProgressState();
        outer.trackTitle = item.title;
        // Null tags reset artist, album and year to empty strings, so values from an earlier track
        // are never shown again.
        if( info != null )
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.getEventName();
        outer.showingTrackInfo = true;
        outer.refreshAdapter();
        outer.showDialog( 2 );

    }

}
