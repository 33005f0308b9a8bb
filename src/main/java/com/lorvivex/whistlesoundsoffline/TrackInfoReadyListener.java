/*
 * When the tag lookup for one item finishes, closes dialog 3 and the refresh indicator, fills the
 * activity's track-info fields with the item's title and description plus artist, album and year
 * from the tags, and opens dialog 2.
 */
package com.lorvivex.whistlesoundsoffline;

final class TrackInfoReadyListener implements
  TrackInfoListener {
  final Audio545386 activity;
  final AudioItem item;

  TrackInfoReadyListener(Audio545386 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioTags info) {
    activity.removeDialog(3);
    activity.hideRefreshing();
    activity.trackInfoTitle = item.title;
    // With null tags, artist, album and year are set to empty strings, and the dialog still opens.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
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
