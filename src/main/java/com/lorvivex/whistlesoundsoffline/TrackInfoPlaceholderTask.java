/*
 * Closes dialog 3 and the refresh indicator, then fills the activity's track-info fields from the
 * item alone, with artist, album, year and the shoutcast field left blank, and opens dialog 2 with
 * showingTrackInfo set.
 */
package com.lorvivex.whistlesoundsoffline;

final class TrackInfoPlaceholderTask implements Runnable {
  final Audio545386 activity;
  final AudioItem item;

  TrackInfoPlaceholderTask(Audio545386 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.hideRefreshing();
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
