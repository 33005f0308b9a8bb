package com.lorvivex.whistlesoundsoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a local path or a remote
 * file's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs take the overload with request headers; the empty map sends none.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // Anything else is taken as a local path.
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } finally {
            // The retriever is released even when reading fails.
            retriever.release();
        }
    }
}
