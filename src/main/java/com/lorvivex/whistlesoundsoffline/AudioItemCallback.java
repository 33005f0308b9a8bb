/*
 * Passes the result of a metadata fetch for one AudioItem to Audio545377. Metadata goes to
 * showTrackInfo together with the item; error codes -3 and -1 keep their info text in lastBadHtml.
 */
package com.lorvivex.whistlesoundsoffline;

final class AudioItemCallback implements MetadataFetchTask.MetadataListener
{
    final Audio545377 outer;

    final AudioItem item;

    AudioItemCallback( Audio545377 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfo( TrackMetadata metadata )
    {
        outer.showTrackInfo( item, metadata );
    }

    @Override
    public final void onError( String info, int error )
    {
        // Any other error code is ignored.
        if( error == -3 || error == -1 )
        {
            outer.lastBadHtml = info;

        }

    }

}
