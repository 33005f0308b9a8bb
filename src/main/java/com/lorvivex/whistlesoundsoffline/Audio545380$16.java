package com.lorvivex.whistlesoundsoffline;

/**
 * Fills the track info dialog from the looked-up info, or with empty fields when none was found.
 */
final class Audio545380$16
        implements TrackInfoListener
{
    final Audio545380 outer;
    final AudioItem item;

    Audio545380$16(Audio545380 audio545380, AudioItem audioitem)
    {
        outer = audio545380;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.hideProgressState();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
            // Empty strings keep the fields non-null when no track info exists.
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
