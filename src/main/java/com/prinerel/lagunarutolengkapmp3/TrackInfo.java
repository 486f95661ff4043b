package com.prinerel.lagunarutolengkapmp3;

/**
 * The ID3 tags of a track; a tag the track lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
