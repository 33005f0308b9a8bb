/*
 * Shows the track-info dialog for an item without tag data: it blanks artist, album, year and the
 * shoutcast field and keeps only the item's title and description.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545378_ShowTrackDialogTask implements Runnable
{
   final Audio545378 activity;

   final AudioItem item;
   
   Audio545378_ShowTrackDialogTask(final Audio545378 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.stopRefreshAction();
      // The adapter is refreshed here, before the fields and mShowingTrackInfo change, whereas the
      // tags callback refreshes after setting them.
      activity.refreshAdapter();
      activity.mTrackInfoTitle = item.title;
      activity.mTrackInfoArtist = "";
      activity.mTrackInfoAlbum = "";
      activity.mTrackInfoYear = "";
      activity.mTrackInfoShoutcast = "";
      activity.mTrackInfoDescription = item.description;
      Audio545378.buildEventName();
      activity.mShowingTrackInfo = true;
      activity.showDialog(2);
   }
}
