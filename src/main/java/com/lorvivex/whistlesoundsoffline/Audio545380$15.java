package com.lorvivex.whistlesoundsoffline;

/**
 * Passes item info for one AudioItem back to the activity and keeps the error text for some error
 * codes.
 */
final class Audio545380$15
		implements MetadataFetchTask.ExpandListener
{
	final Audio545380 outer;
	final AudioItem item;

	Audio545380$15(Audio545380 audio545380, AudioItem audioitem)
	{
		outer = audio545380;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackMetadata audioiteminfo)
	{
		outer.showTrackInfo(item, audioiteminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml, and other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
