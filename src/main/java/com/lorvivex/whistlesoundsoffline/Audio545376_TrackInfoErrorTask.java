/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545376_TrackInfoErrorTask implements Runnable {
	final Audio545376 owner;

	Audio545376_TrackInfoErrorTask(final Audio545376 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
