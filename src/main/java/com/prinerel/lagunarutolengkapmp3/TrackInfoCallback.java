package com.prinerel.lagunarutolengkapmp3;

/**
 * Receives the ID3 tags of a track, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
