package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to the cache file of that name, then broadcasts SAVED,
 * CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
        // Only a registered map is saved; with none the file is left as it is and CANCELLED is
        // sent.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // Any exception becomes ERROR, so the service still sends its reply.
                result = "ERROR";
            }
        }
        // Unlike the loader and updater, the reply carries only FILENAME, not the request's other
        // extras.
        Intent reply = new Intent(PACKAGE + ".AudioCacheSaver.broadcast." + result)
                .putExtra(PACKAGE + ".extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
