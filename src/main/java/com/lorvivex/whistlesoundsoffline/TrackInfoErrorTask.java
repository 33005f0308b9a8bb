package com.lorvivex.whistlesoundsoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio545386 activity;

  TrackInfoErrorTask(Audio545386 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // The loading dialog and the loading animation end; no info dialog is shown.
    activity.removeDialog(3);
    activity.hideRefreshing();
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
