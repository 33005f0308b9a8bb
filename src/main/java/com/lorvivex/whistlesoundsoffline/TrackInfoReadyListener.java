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
  public final void onTrackInfoReady(TrackInfo info) {
    // Dialog 3 is closed before dialog 2 shows the track info.
    activity.removeDialog(3);
    activity.endInfoLoadingAnimation();
    activity.trackInfoTitle = item.title;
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
    activity.reportTrackInfoChange();
    activity.showingTrackInfo = true;
    activity.animateInfoContainer();
    activity.showDialog(2);
  }
}
