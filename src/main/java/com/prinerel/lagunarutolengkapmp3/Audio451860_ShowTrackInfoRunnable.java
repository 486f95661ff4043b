package com.prinerel.lagunarutolengkapmp3;

/**
 * Shows the track info dialog with name and details only; the other info fields are blanked.
 */
final class Audio451860_ShowTrackInfoRunnable implements Runnable {
    final Audio451860 owner;
    final AudioItem item;
    
    Audio451860_ShowTrackInfoRunnable(final Audio451860 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio451860.TRACK_INFO_PROGRESS_DIALOG);
        this.owner.stopBlinking();
        // Unlike the callback path, this runs before showingInfo is set.
        this.owner.startProgress();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updatePlaybackUi();
        this.owner.showingInfo = true;
        this.owner.showDialog(Audio451860.TRACK_INFO_DIALOG);
    }
}
