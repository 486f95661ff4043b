/*
 * Fills the hosting activity's track-info fields with only the station's title and description,
 * leaving artist, album, year and Shoutcast text empty, then refreshes the controls and swaps
 * dialog 3 for dialog 2.
 */
package com.prinerel.lagunarutolengkapmp3;

/**
 * Runnable that shows the station's track info without any retrieved
 * track details.
 */
final class ShowTrackInfoRunnable implements Runnable {
    /** Hosting Activity. */
    final Audio451878 audio;

    /** Station info. */
    final AudioItem item;

    ShowTrackInfoRunnable(Audio451878 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetBlink();

        audio.startRefresh();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateControls();

        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
