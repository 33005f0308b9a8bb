/*
 * Downloads one file per request on the IntentService worker thread, while onStartCommand runs on
 * the main thread and notes cancels in a shared set at once. The download loop checks that set
 * before each read, so a cancel can stop a download that is already running. A cancel that arrives
 * before its download's turn also stops it, before any connection is opened. Each broadcast copies
 * the request's extras, so receivers can tell which download it concerns.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the request's extras. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PACKAGE = "com.lorvivex.whistlesoundsoffline";
    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    /**
     * Minimum time in milliseconds between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * URIs whose download should stop. The main thread adds to it and the worker removes from it,
     * so it is a synchronized set. The download that sees an entry removes it, or else the
     * cancel's own turn does.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so the download running on the worker thread sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reply(Intent request, String result, Intent extras) {
        // The request's extras go in first, so any extra with the same key in extras overrides
        // them.
        Intent reply = new Intent(PACKAGE + ".FileDownloader.broadcast." + result).putExtras(request);
        if (extras != null) {
            reply.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel's own turn drops the note when no download of its URI took it.
            cancelled.remove(uri);
            return;
        }
        // A cancel noted before this request came up ends it before any connection is made or file
        // is written.
        if (cancelled.remove(uri)) {
            reply(intent, "CANCELLED", null);
            return;
        }
        File file = new File(intent.getStringExtra(PACKAGE + ".extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PACKAGE + ".extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, without its parameters: "audio/mpeg; charset=utf-8" is
            // checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // HttpURLConnection returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            reply(intent, "DOWNLOADING", null);
            boolean stopped;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                // Because reported starts at 0, the first chunk always sends a PROGRESS. After
                // that, chunks at t, t+200 and t+600 ms report only at t and t+600.
                long reported = 0;
                int count;
                // The cancel check comes before the read, so a cancel stops the loop before the
                // next read and uses up its note. stopped is false when the loop ends at end of
                // stream.
                while (!(stopped = cancelled.remove(uri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL) {
                        reported = now;
                        reply(intent, "PROGRESS", new Intent()
                                .putExtra(PACKAGE + ".extra.PROGRESS_BYTES", received)
                                .putExtra(PACKAGE + ".extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (stopped) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                reply(intent, "CANCELLED", null);
            } else {
                reply(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Non-200 codes and refused content types also land here, for example with the message
            // "HTTP 404 Not Found", and any partial file is removed.
            file.delete();
            reply(intent, "ERROR", new Intent().putExtra(PACKAGE + ".extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
