/*
 * Turns tags for one item into the owner's track-info fields and opens dialog 2 after removing
 * dialog 3 and the progress state; title and description come from the item, artist, album and
 * year from the tags.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545349_AudioTagsCallback implements TrackInfoListener {
	final Audio545349 owner;
	final AudioItem item;

	Audio545349_AudioTagsCallback(final Audio545349 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioTags info) {
		this.owner.removeDialog(3);
		this.owner.hideProgressState();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.getEventName();
		this.owner.showingTrackInfo = true;
		this.owner.refreshAdapter();
		this.owner.showDialog(2);
	}
}
