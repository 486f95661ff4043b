package com.prinerel.lagunarutolengkapmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track served over HTTP.
 */
public class HttpTrackInfoTask extends MetadataTask<String> {
    public HttpTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
