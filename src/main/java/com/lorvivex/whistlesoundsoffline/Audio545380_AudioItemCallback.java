/*
 * Passes one item's metadata fetch results to the Audio545380 activity: metadata goes to
 * showTrackInfo, and for error codes -3 or -1 the returned HTML is stored in lastBadHtml.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545380_AudioItemCallback
		implements MetadataFetchTask.MetadataListener
{
	final Audio545380 outer;
	final AudioItem item;

	Audio545380_AudioItemCallback(Audio545380 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}
}
