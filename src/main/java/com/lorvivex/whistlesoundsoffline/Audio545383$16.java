package com.lorvivex.whistlesoundsoffline;

final class Audio545383$16
	implements TrackInfoListener
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383$16(Audio545383 audio545383, AudioItem audioitem)
	{
		activity = audio545383;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(AudioTags trackinfo)
	{
		// Dialog 3 is closed before dialog 2 opens with the fetched details.
		activity.removeDialog(3);
		activity.hideProgressState();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			// Empty strings rather than null, so the dialog fields never receive null when no info
			// came back.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.getEventName();
		// Flag set before the dialog is shown so state code sees it as already visible.
		activity.showingTrackInfo = true;
		activity.refreshAdapter();
		activity.showDialog(2);
	}
}
