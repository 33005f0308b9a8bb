/*
 * Shows track info for an AudioItem without reading tags: it clears the progress state, refreshes
 * the adapter, takes title and description from the item and sets artist, album, year and
 * shoutcast to empty strings.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545383_ShowTrackDialogTask
	implements Runnable
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383_ShowTrackDialogTask(Audio545383 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideProgressState();
		activity.refreshAdapter();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.getEventName();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
