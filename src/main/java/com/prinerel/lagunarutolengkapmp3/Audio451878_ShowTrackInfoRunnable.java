package com.prinerel.lagunarutolengkapmp3;

/**
 * Shows dialog 2 with title and description only; the other info fields are blanked.
 */
final class Audio451878_ShowTrackInfoRunnable implements Runnable {
    final Audio451878 owner;
    final AudioItem item;
    
    Audio451878_ShowTrackInfoRunnable(final Audio451878 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetBlink();
        // Unlike the callback path, this runs before showingTrackInfo is set.
        this.owner.startRefresh();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateControls();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
