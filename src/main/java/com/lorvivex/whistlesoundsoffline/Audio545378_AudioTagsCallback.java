/*
 * Fills the activity's track-info fields from an AudioItem and optional AudioTags, then shows
 * dialog 2 in place of dialog 3.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545378_AudioTagsCallback implements TrackInfoListener
{
   final Audio545378 activity;

   final AudioItem item;
   
   Audio545378_AudioTagsCallback(final Audio545378 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(final AudioTags trackInfo) {
      activity.removeDialog(3);
      activity.stopRefreshAction();
      activity.mTrackInfoTitle = item.title;
      // When there are no tags, artist, album and year are set to empty strings so the dialog
      // never shows values left over from an earlier track.
      if (trackInfo != null) {
         activity.mTrackInfoArtist = trackInfo.artist;
         activity.mTrackInfoAlbum = trackInfo.album;
         activity.mTrackInfoYear = trackInfo.year;
      }
      else {
         activity.mTrackInfoArtist = "";
         activity.mTrackInfoAlbum = "";
         activity.mTrackInfoYear = "";
      }
      activity.mTrackInfoShoutcast = "";
      activity.mTrackInfoDescription = item.description;
      Audio545378.buildEventName();
      activity.mShowingTrackInfo = true;
      activity.refreshAdapter();
      // Called last so that the dialog is built from the fields set just above.
      activity.showDialog(2);
   }
}
