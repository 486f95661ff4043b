package com.prinerel.lagunarutolengkapmp3;

/**
 * What a MetadataTask found out about a track: for a live stream the fields of its Shoutcast status
 * page, for a file its tags (the title tag as the stream title, and artist, album and year).
 */
public class TrackData extends TrackInfo {
    private static final TrackData EMPTY = new TrackData("");

    /** Non-zero when the Shoutcast server reports the stream as up. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String streamTitle;

    public TrackData(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The sole instance that means "nothing known"; callers compare by reference. */
    public static TrackData empty() {
        return EMPTY;
    }

    /** Never null; empty when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
