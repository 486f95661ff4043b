package com.prinerel.lagunarutolengkapmp3;

/**
 * Fills the owner's info fields from fetched track info; null is allowed.
 */
final class Audio451860$17 implements TrackInfoCallback {
    final Audio451860 owner;
    final AudioItem item;
    
    Audio451860$17(final Audio451860 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.refreshTrackInfo();
        this.owner.infoName = this.item.name;
        // A null result blanks title, artist and album, so no earlier track's values remain.
        if (trackInfo != null) {
            this.owner.infoTitle = trackInfo.title;
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
        }
        else {
            this.owner.infoTitle = "";
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoNotes = "";
        this.owner.infoDetails = this.item.details;
        this.owner.updateUiControls();
        this.owner.trackInfoRequested = true;
        this.owner.startOrUpdateInfoUpdateTask();
        // Runs last, after every info field and the request flag are set.
        this.owner.showDialog(2);
    }
}
