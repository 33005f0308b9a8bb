/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class Audio545349_TrackInfoErrorTask implements Runnable {
	final Audio545349 owner;

	Audio545349_TrackInfoErrorTask(final Audio545349 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
