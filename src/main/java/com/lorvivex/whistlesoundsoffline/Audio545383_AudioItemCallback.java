/*
 * Passes the outcome of a metadata fetch to the activity, pairing any result with the item this
 * callback was built for.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545383_AudioItemCallback
	implements MetadataFetchTask.MetadataListener
{

	final Audio545383 activity;
	final AudioItem item;

	Audio545383_AudioItemCallback(Audio545383 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -1 and -3 keep the HTML in lastBadHtml; any other error code is dropped
		// silently.
		switch (errorCode)
		{
		case -1: 
		case -3: 
			activity.lastBadHtml = html;
			return;
		}
	}
}
