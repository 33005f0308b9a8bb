package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545383$18
	implements Runnable
{

	final Audio545383 activity;

	Audio545383$18(Audio545383 audio545383)
	{
		activity = audio545383;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
