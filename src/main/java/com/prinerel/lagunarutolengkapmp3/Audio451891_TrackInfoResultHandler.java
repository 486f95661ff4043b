/*
 * Takes a TrackInfo result and sets the Audio451878 track-info fields to the item's title and
 * description plus the artist, album and year from the result, clearing the shoutcast field. It
 * then updates the controls, sets showingTrackInfo, restarts refreshing and shows dialog 2 after
 * removing dialog 3.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451891_TrackInfoResultHandler implements TrackInfoCallback {
    final Audio451878 outer;
    final AudioItem item;

    Audio451891_TrackInfoResultHandler(Audio451878 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.resetBlink();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's own title and description.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateControls();
        this.outer.showingTrackInfo = true;
        this.outer.startRefresh();
        this.outer.showDialog(2);
    }
}
