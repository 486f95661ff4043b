/*
 * Callback that fills the activity's track-info fields from the retrieved result and the station
 * item, updates the controls, marks track info as showing, restarts the refresh and then replaces
 * dialog 3 with dialog 2.
 */
package com.prinerel.lagunarutolengkapmp3;

/**
 * Shows the track info once it has been retrieved.
 */
final class TrackInfoResultHandler implements TrackInfoCallback {

    /** Hosting Activity. */
    final Audio451878 audio;

    /** Station info. */
    final AudioItem item;

    TrackInfoResultHandler(Audio451878 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.resetBlink();

        audio.trackInfoTitle = item.title;
        // A null result still leads to the dialog, with empty artist, album and year instead of
        // values.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateControls();

        audio.showingTrackInfo = true;

        audio.startRefresh();

        audio.showDialog(2);
    }
}
