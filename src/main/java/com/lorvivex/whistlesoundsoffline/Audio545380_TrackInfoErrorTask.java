/*
 * Removes dialog 3 and shows a long toast saying that track information could not be fetched.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545380_TrackInfoErrorTask
        implements Runnable
{
    final Audio545380 outer;

    Audio545380_TrackInfoErrorTask(Audio545380 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
