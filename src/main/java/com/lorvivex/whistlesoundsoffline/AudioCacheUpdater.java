package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED and kept offline in the cache file named
 * by AUDIO_CACHE_FILENAME, through the map registered under that name or else the file's own
 * entries, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(PACKAGE + ".extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so whoever holds it sees the download at once;
            // otherwise the file's own entries are read first so the save does not drop them.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file is no error: the map starts empty and the save creates the file.
                if (getFileStreamPath(filename).exists()) {
                    map.load(this, filename);
                }
            }
            // Path, flag and status are all set before the one save; setStatus also tells a
            // registered map's listener.
            map.setPath(uri, intent.getStringExtra(PACKAGE + ".extra.PATH"));
            map.setFlag(uri, true);
            map.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PACKAGE + ".AudioCacheUpdater.broadcast." + result).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
