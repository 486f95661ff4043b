package com.prinerel.lagunarutolengkapmp3;

/**
 * Relays Shoutcast track data to the owner.
 */
final class Audio451878_ShoutcastTrackInfoListener implements ShoutcastFetchTask.TrackInfoListener {
    final Audio451878 owner;
    final AudioItem item;
    
    Audio451878_ShoutcastTrackInfoListener(final Audio451878 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackData(final TrackData trackData) {
        this.owner.showTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only an HTTP error status or a bad page stores the stream's URI; other codes are dropped.
        if (code == ShoutcastFetchTask.ERROR_HTTP_STATUS || code == ShoutcastFetchTask.ERROR_BAD_PAGE) {
            this.owner.lastBadUri = uri;
        }
    }
}
