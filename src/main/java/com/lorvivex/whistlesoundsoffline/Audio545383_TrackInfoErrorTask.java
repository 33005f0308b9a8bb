/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545383_TrackInfoErrorTask
	implements Runnable
{

	final Audio545383 activity;

	Audio545383_TrackInfoErrorTask(Audio545383 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
