package com.prinerel.lagunarutolengkapmp3;

/**
 * Shows dialog 2 with name and details only; the other info fields are blanked.
 */
final class Audio451860$18 implements Runnable {
    final Audio451860 owner;
    final AudioItem item;
    
    Audio451860$18(final Audio451860 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.refreshTrackInfo();
        // Unlike the callback path, this runs before trackInfoRequested is set.
        this.owner.startOrUpdateInfoUpdateTask();
        this.owner.infoName = this.item.name;
        this.owner.infoTitle = "";
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoNotes = "";
        this.owner.infoDetails = this.item.details;
        this.owner.updateUiControls();
        this.owner.trackInfoRequested = true;
        this.owner.showDialog(2);
    }
}
