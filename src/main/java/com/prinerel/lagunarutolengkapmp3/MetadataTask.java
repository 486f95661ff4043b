package com.prinerel.lagunarutolengkapmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what is known about one track in the background and hands it to a Callback on the main
 * thread: a failure to onError, a cancel to onCancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackData> {
    public interface Callback {
        /** Receives TrackData.empty() when nothing could be found out. */
        void onTrackData(TrackData trackData);

        /** A failed fetch; unless overridden it counts as nothing found. */
        default void onError(Throwable error) {
            onTrackData(TrackData.empty());
        }

        default void onCancelled() {
        }
    }

    /** Gives a retriever the track to read. */
    interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    final Callback callback;
    /** Set by doInBackground when the fetch failed. */
    Throwable error;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (error != null)
            callback.onError(error);
        else
            callback.onTrackData(trackData);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }

    /**
     * The tags of the data source that setSource gives a retriever, or TrackData.empty() when it has
     * none; null, with error set, when the retriever cannot read it.
     */
    TrackData readTags(DataSource setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (title == null && artist == null && album == null && year == null)
                return TrackData.empty();
            TrackData trackData = new TrackData(title);
            trackData.artist = artist;
            trackData.album = album;
            trackData.year = year;
            return trackData;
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
