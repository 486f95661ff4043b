/*
 * Fills the Audio451878 track-info fields from the item alone: title and description from the
 * item, with artist, album, year and shoutcast cleared. It then refreshes the controls, sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451891_ShowTrackInfoRunnable implements Runnable {
    final Audio451878 outer;
    final AudioItem item;

    Audio451891_ShowTrackInfoRunnable(Audio451878 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetBlink();
        this.outer.startRefresh();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateControls();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
