package com.lorvivex.whistlesoundsoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and hands the result to one callback or listener on
 * the main thread. A listener gets a file's tags, or null. A callback gets a stream's statistics,
 * or onError; for a file, which has no statistics, it gets TrackMetadata.empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Exactly one of callback and listener is set, depending on which constructor was used.
     */
    private final TrackInfoCallback callback;
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    protected TrackInfoTask(TrackInfoListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /** Returns a TrackMetadata or AudioTags; runs on the background thread. */
    protected abstract Object fetch(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        try {
            // Only the first source is used. A failure is returned, not thrown, so onPostExecute
            // handles it on the main thread.
            return fetch(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            // Listeners never see an exception: anything but AudioTags, including a failure,
            // becomes null.
            listener.onTrackInfo(result instanceof AudioTags ? (AudioTags) result : null);
        } else if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else if (result instanceof TrackMetadata) {
            callback.onGotInfo((TrackMetadata) result);
        } else {
            // An AudioTags result, from a file, gives callbacks the shared empty metadata.
            callback.onGotInfo(TrackMetadata.empty());
        }
    }

    /** The tags of the retriever's source; tags the file lacks stay null. */
    static AudioTags readTags(MediaMetadataRetriever retriever) {
        AudioTags tags = new AudioTags();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
