/*
 * Turns tags for one item into the owner's track-info fields and opens dialog 2 after removing
 * dialog 3 and hiding the refresh action; title and description come from the item, artist, album
 * and year from the tags.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545376_AudioTagsCallback implements TrackInfoListener {
	final Audio545376 owner;
	final AudioItem item;

	Audio545376_AudioTagsCallback(final Audio545376 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioTags info) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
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
		this.owner.getAnalyticsEventName();
		this.owner.showingTrackInfo = true;
		this.owner.refreshAdapter();
		this.owner.showDialog(2);
	}
}
