/*
 * Runnable that opens track-info dialog 2 for one item without tag data, closing dialog 3 and the
 * progress state, refreshing the adapter, taking title and description from the item and blanking
 * the other fields.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545349_ShowTrackDialogTask implements Runnable {
	final Audio545349 owner;
	final AudioItem item;

	Audio545349_ShowTrackDialogTask(final Audio545349 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideProgressState();
		this.owner.refreshAdapter();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.getEventName();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
