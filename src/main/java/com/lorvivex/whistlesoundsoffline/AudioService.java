package com.lorvivex.whistlesoundsoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service that the pages bind to and hand their playlist.
 */
public class AudioService extends Service {

    /** The service while it runs; only touched on the main thread. */
    private static AudioService running;

    private Playlist playlist;

    /** Called by the playlist managers on their worker thread with a list they loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker thread with a list they replaced by its expansion. */
    public static void onPlaylistExpanded(final Playlist old) {
        handOver(old);
    }

    /** The running service, if any, takes the list when it holds none. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null && running.playlist == null) {
                    running.setPlaylist(playlist);
                }
            }
        });
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }
}
