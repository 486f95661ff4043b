/*
 * Fills the owner's trackInfo fields for one item from a TrackInfo result and opens dialog 2,
 * after removing dialog 3 and resetting the blink. Title and description always come from the
 * item, and the Shoutcast field is always blanked. updateControls runs before showingTrackInfo is
 * set, and startRefresh runs after it, just before showDialog.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451878_TrackInfoResultHandler implements TrackInfoCallback {
    final Audio451878 owner;
    final AudioItem item;
    
    Audio451878_TrackInfoResultHandler(final Audio451878 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetBlink();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so no earlier track's values remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateControls();
        this.owner.showingTrackInfo = true;
        this.owner.startRefresh();
        this.owner.showDialog(2);
    }
}
