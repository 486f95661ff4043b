package com.prinerel.lagunarutolengkapmp3;

final class Audio451891_ShoutcastTrackInfoListener implements ShoutcastFetchTask.TrackInfoListener {
    final Audio451878 outer;
    final AudioItem item;

    Audio451891_ShoutcastTrackInfoListener(Audio451878 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.outer.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only an HTTP error status or a bad page keeps the stream's URI in lastBadUri; any other
        // code is ignored.
        if (errorCode == ShoutcastFetchTask.ERROR_HTTP_STATUS || errorCode == ShoutcastFetchTask.ERROR_BAD_PAGE) {
            this.outer.lastBadUri = uri;
        }
    }
}
