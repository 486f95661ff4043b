package com.prinerel.lagunarutolengkapmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, or an
 * http(s) address for streams and live streams.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in a screen's *_track_types array by the names below.
     */
    public enum TrackType {
        /** A file inside the playlist's asset folder. */
        ASSET("asset"),
        /** A whole file played over http(s) while it downloads; it can be cached. */
        STREAM("stream"),
        /** An endless http(s) broadcast, such as an internet radio station. */
        LIVE_STREAM("live"),
        /**
         * An http(s) address of an M3U or PLS list. Expanding the playlist replaces it with the
         * live streams the list names.
         */
        PLAYLIST("playlist");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type written as code (case ignored); without one, an http(s) uri is a STREAM and
         * anything else an ASSET.
         */
        static TrackType parse(String code, String uri) {
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return isHttp(uri) ? STREAM : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that is no track; it matches no real item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Null-safe isSameItem: two nulls are the same, a null and an item are not.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return (a == null) ? b == null : a.isSameItem(b);
    }

    /**
     * The same track: same uri, title and type.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && trackType == other.trackType;
    }

    /**
     * A file that can be fetched into the audio cache: an http(s) track that is not a live stream.
     */
    public boolean isDownloadable() {
        return hasLink() && !trackType.isLiveStream();
    }

    /**
     * The uri is an http(s) address others can open, so sharing appends it.
     */
    public boolean hasLink() {
        return isHttp(uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    static boolean isHttp(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // ******************************** Parcelable ********************************

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
