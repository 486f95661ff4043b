package com.prinerel.lagunarutolengkapmp3;

final class Audio451891$18 implements Runnable {
    final Audio451891 outer;
    final AudioItem item;

    Audio451891$18(Audio451891 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio451891.access$5300(this.outer);
        Audio451891.access$5500(this.outer);
        // Fills the same fields as the track-info callback, but only title and description carry
        // values; the rest are blank.
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio451891.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
