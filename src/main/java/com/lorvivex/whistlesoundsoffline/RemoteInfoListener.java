/*
 * Passes metadata fetched for one item to the activity, and for error code -3 or -1 stores the
 * returned HTML in the activity's lastBadHtml; other codes are ignored.
 */
package com.lorvivex.whistlesoundsoffline;

final class RemoteInfoListener implements
  MetadataFetchTask.MetadataListener {
  final Audio545386 activity;
  final AudioItem item;

  RemoteInfoListener(Audio545386 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackMetadata info) {
    activity.onTrackInfoReady(item, info);
  }

  @Override
  public final void onError(String lastHtml, int errorCode) {
    switch (errorCode) {
      case -3:
        activity.lastBadHtml = lastHtml;
        break;
      case -1:
        activity.lastBadHtml = lastHtml;
        break;
    }

  }
}
