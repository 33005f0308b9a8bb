/*
 * A Runnable that shows dialog 2 for an item using only its title and description. The artist,
 * album, year and shoutcast fields are cleared to empty strings.
 */
package com.lorvivex.whistlesoundsoffline;

final class ShowTrackDialogTask implements Runnable
{
    final Audio545377 outer;

    final AudioItem item;

    ShowTrackDialogTask( Audio545377 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        outer.hideProgressState();
        // Unlike AudioTagsCallback, this refreshes the adapter before the track fields are set.
        outer.refreshAdapter();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.getEventName();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );

    }

}
