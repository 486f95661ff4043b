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
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other code falls through
        // to the empty default and is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
            default:
        }
    }
}
