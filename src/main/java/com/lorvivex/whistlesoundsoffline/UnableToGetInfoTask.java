/*
 * A Runnable that removes dialog 3 and reports the failed track-info lookup with a long Toast.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
    final Audio545377 outer;

    UnableToGetInfoTask( Audio545377 activity )
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        // The Audio545377 itself is the Toast's Context.
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

}
