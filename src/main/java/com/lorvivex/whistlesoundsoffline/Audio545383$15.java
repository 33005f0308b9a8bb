package com.lorvivex.whistlesoundsoffline;

final class Audio545383$15
	implements MetadataFetchTask.ExpandListener
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383$15(Audio545383 audio545383, AudioItem audioitem)
	{
		activity = audio545383;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackMetadata trackmetadata)
	{
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 store the text; any other code is ignored.
		switch (i)
		{
		case -1: 
		case -3: 
			activity.lastBadHtml = s;
			return;
		}
	}
}
