/*
 * Fills the owner's track info fields for one item from a TrackInfo result and opens the track
 * info dialog, after removing the progress dialog and stopping the blinking. Title and description
 * always come from the item, artist, album and year come from the result, and the Shoutcast field
 * is always blanked. updatePlaybackUi runs before showingInfo is set, and startProgress runs after
 * it, just before showDialog.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451860_TrackInfoResultHandler implements TrackInfoCallback {
    final Audio451860 owner;
    final AudioItem item;
    
    Audio451860_TrackInfoResultHandler(final Audio451860 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio451860.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.stopBlinking();
        this.owner.infoTitle = this.item.title;
        // A null result blanks artist, album and year, so no earlier track's values remain.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updatePlaybackUi();
        this.owner.showingInfo = true;
        this.owner.startProgress();
        this.owner.showDialog(Audio451860.TRACK_INFO_DIALOG);
    }
}
