package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads the cache file named by FILENAME into the map registered under that name (registering a
 * new one when there is none), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE + ".extra.FILENAME");
        String result = "LOADED";
        try {
            // Read into a fresh map first, so a missing or unreadable file leaves the registered
            // map untouched.
            AudioCacheMap loaded = new AudioCacheMap(null);
            loaded.load(this, filename);
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                AudioCacheService.registerMap(filename, loaded);
            } else {
                // The registered map keeps entries the file lacks; where both hold a URI, the
                // file's entry wins.
                map.mergeFrom(loaded);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // putExtras copies the whole request, MERGE_AND_DELETE included, so a listener can match
        // the reply to what it asked.
        Intent reply = new Intent(PACKAGE + ".AudioCacheLoader.broadcast." + result).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
