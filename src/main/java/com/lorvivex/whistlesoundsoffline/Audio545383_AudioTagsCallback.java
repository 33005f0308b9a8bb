/*
 * Fills the track-info fields of an Audio545383 activity once tags for an AudioItem arrive, then
 * clears the progress state, refreshes the adapter and shows the info dialog. Title and
 * description come from the item, while artist, album and year come from the tags, or become empty
 * strings when tags is null.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545383_AudioTagsCallback
	implements TrackInfoListener
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383_AudioTagsCallback(Audio545383 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioTags tags)
	{
		activity.removeDialog(3);
		activity.hideProgressState();
		activity.trackInfoTitle = item.title;
		if (tags != null)
		{
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.getEventName();
		activity.showingTrackInfo = true;
		activity.refreshAdapter();
		activity.showDialog(2);
	}
}
