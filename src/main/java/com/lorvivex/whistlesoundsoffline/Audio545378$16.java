package com.lorvivex.whistlesoundsoffline;

final class Audio545378$16 implements TrackInfoCallback
{
   final Audio545378 activity;

   final AudioItem item;
   
   Audio545378$16(final Audio545378 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      // Dialog 3 is closed before the info is filled in and dialog 2 is shown.
      activity.removeDialog(3);
      Audio545378.stopRefreshAction(activity);
      activity.trackInfoTitle = item.title;
      // A null result still shows the dialog, with the item's title and description and empty
      // artist, album and year.
      if (trackInfo != null) {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio545378.updateTrackInfoView(activity);
      activity.showingTrackInfo = true;
      // Runs after the view is updated and the flag is set, so it must not clear the fields that
      // dialog 2 shows.
      Audio545378.clearTrackInfo(activity);
      activity.showDialog(2);
   }
}
