/*
 * Shows dialog 2 for one item without tags: it removes dialog 3, hides progress and refreshes the
 * adapter. It then takes title and description from the item and blanks the artist, album, year
 * and shoutcast fields.
 */
package com.lorvivex.whistlesoundsoffline;

final class Audio545380_ShowTrackDialogTask
		implements Runnable
{
	final Audio545380 outer;
	final AudioItem item;

	Audio545380_ShowTrackDialogTask(Audio545380 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideProgressState();
		outer.refreshAdapter();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.getEventName();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
