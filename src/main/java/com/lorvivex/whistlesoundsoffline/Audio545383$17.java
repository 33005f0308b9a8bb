package com.lorvivex.whistlesoundsoffline;

final class Audio545383$17
	implements Runnable
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383$17(Audio545383 audio545383, AudioItem audioitem)
	{
		activity = audio545383;
		item = audioitem;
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
