package com.prinerel.lagunarutolengkapmp3;

/**
 * A listener that receives track data or an error for a station.
 */
final class ShoutcastTrackInfoListener implements ShoutcastFetchTask.TrackInfoListener {
    /** Hosting Activity. */
    final Audio451878 audio;

    /** Station info. */
    final AudioItem item;

    ShoutcastTrackInfoListener(Audio451878 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackData(TrackData data) {
        // Passes the data on together with this listener's station.
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // only these two error codes keep the stream's URI
        if (errorCode != ShoutcastFetchTask.ERROR_HTTP_STATUS && errorCode != ShoutcastFetchTask.ERROR_BAD_PAGE) {
            return;
        }
        // Any other error code leaves lastBadUri holding its earlier value.
        audio.lastBadUri = uri;
    }
}
