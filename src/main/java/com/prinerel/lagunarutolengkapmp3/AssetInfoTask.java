package com.prinerel.lagunarutolengkapmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged as an asset; the descriptor is closed when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
