package com.lorvivex.whistlesoundsoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its SHOUTcast server's 7.html page, whose body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title. A failed request or any other reply goes to the callback's onError.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** Receives a stream's statistics, or the returned HTML and a code when the fetch fails. */
    public interface MetadataListener {
        void onInfo(TrackMetadata metadata);

        void onError(String html, int code);
    }

    public MetadataFetchTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object fetch(String streamUri) throws Exception {
        // The absolute path replaces the stream's whole path while keeping scheme, host and port.
        URL url = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10 s each to connect and to read, so an unanswering server fails the fetch instead of
        // holding it.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The server sends the page to a browser and the audio stream to anything else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return parse(read(connection.getInputStream()), url);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static TrackMetadata parse(String page, URL url) throws IOException {
        // fromHtml drops the tags around the line and decodes entities; the limit of 7 keeps
        // commas of the song title in the last field, e.g. "5,1,9,100,7,128,A, B" gives the title
        // "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means the page is not the statistics line.
        if (fields.length < 7) {
            throw new IOException("Unexpected reply from " + url);
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            // A non-numeric count is reported as an unexpected reply, like a short line.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Unexpected reply from " + url, e);
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
