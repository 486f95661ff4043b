package com.prinerel.lagunarutolengkapmp3;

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
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }
}
