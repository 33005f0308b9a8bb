/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545378_TrackInfoErrorTask implements Runnable
{
   final Audio545378 activity;
   
   Audio545378_TrackInfoErrorTask(Audio545378 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
