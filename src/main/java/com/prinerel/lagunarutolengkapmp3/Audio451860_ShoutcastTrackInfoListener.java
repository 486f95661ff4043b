/*
 * Routes a Shoutcast fetch result for one AudioItem back to its Audio451860 owner: track data goes
 * to showTrackInfo together with that item, and an error only records the failing URI in the
 * owner's lastBadUri.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451860_ShoutcastTrackInfoListener implements ShoutcastFetchTask.TrackInfoListener {
    final Audio451860 owner;
    final AudioItem item;
    
    Audio451860_ShoutcastTrackInfoListener(final Audio451860 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackData(final TrackData trackData) {
        this.owner.showTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only these two codes store the stream's URI; any other error code is dropped.
        if (code == ShoutcastFetchTask.ERROR_HTTP_STATUS || code == ShoutcastFetchTask.ERROR_BAD_PAGE) {
            this.owner.lastBadUri = uri;
        }
    }
}
