/*
 * Relays metadata results for one audio item to its Audio545349 owner, passing fetched metadata to
 * showTrackInfo.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545349_AudioItemCallback implements MetadataFetchTask.MetadataListener {
	final Audio545349 owner;
	final AudioItem item;

	Audio545349_AudioItemCallback(final Audio545349 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackMetadata info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String html, final int fetchResult) {
		// Only results -3 and -1 keep the returned HTML in the owner's lastBadHtml; any other
		// result is ignored.
		switch (fetchResult) {
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
		}
	}
}
