package com.lorvivex.whistlesoundsoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network gates of the download cache, read from the application context that the
 * base activity (or a service) sets once through init.
 */
public final class NetworkState {

    /**
     * Null until init runs; isConnected needs it, isExternalStorageReady does not.
     */
    static Context context;

    private NetworkState() {
    }

    public static void init(Context appContext) {
        // Only the application context is kept, so the static field holds no activity.
        context = appContext.getApplicationContext();
    }

    /**
     * Cached files are usable: external storage, where the cache lives, is mounted.
     */
    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The network is usable: there is an active, connected network.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
