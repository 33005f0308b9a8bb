/*
 * Reads the metadata tags of a sound bundled in the app's assets. fetch points a
 * MediaMetadataRetriever at the descriptor's start offset and length inside the asset file and
 * passes it to readTags. The retriever is released and the descriptor closed in a finally block,
 * so both happen even when reading throws.
 */
package com.lorvivex.whistlesoundsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
