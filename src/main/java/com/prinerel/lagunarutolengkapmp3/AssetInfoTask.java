package com.prinerel.lagunarutolengkapmp3;

import android.content.res.AssetFileDescriptor;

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
        try {
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
