package com.prinerel.lagunarutolengkapmp3;

final class Audio451891$17 implements TrackInfoCallback {
    final Audio451891 outer;
    final AudioItem item;

    Audio451891$17(Audio451891 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio451891.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // With no info, artist, album and year are blanked so the dialog never shows values left
        // from an earlier track.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio451891.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio451891.access$5500(this.outer);
        // Every field is set before showingTrackInfo and this call.
        this.outer.showDialog(2);
    }
}
