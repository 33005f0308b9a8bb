package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio545380$18
        implements Runnable
{
    final Audio545380 outer;

    Audio545380$18(Audio545380 audio545380)
    {
        outer = audio545380;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
