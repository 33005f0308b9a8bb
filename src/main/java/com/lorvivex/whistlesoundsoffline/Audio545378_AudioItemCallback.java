/*
 * Passes metadata results for one AudioItem back to the Audio545378 activity; on error codes -1
 * and -3 it keeps the returned HTML in the activity's lastBadHtml, and it ignores any other error
 * code.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545378_AudioItemCallback implements MetadataFetchTask.MetadataListener
{
   final Audio545378 activity;

   final AudioItem item;
   
   Audio545378_AudioItemCallback(Audio545378 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(final String html, final int errorCode) {
      switch (errorCode) {
         case -1: 
         case -3: {
            activity.lastBadHtml = html;
            break;
         }
      }
   }
}
