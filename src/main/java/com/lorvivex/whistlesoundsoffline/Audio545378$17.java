package com.lorvivex.whistlesoundsoffline;

final class Audio545378$17 implements Runnable
{
   final Audio545378 activity;

   final AudioItem item;
   
   Audio545378$17(final Audio545378 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void run() {
      // Shows the item's own title and description with every other field empty, when no track
      // info was fetched.
      activity.removeDialog(3);
      Audio545378.stopRefreshAction(activity);
      Audio545378.clearTrackInfo(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio545378.updateTrackInfoView(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
