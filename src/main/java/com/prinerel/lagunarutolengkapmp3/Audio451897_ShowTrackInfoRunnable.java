/*
 * Shows the track info dialog for an item without fetched tags. It closes the progress dialog,
 * takes title and description from the item, blanks artist, album, year and Shoutcast, refreshes
 * the controls and opens DIALOG_TRACK_INFO.
 */
package com.prinerel.lagunarutolengkapmp3;

final class Audio451897_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_ShowTrackInfoRunnable(Audio451897 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Leaves the info fields as a null TrackInfo does in Audio451897_TrackInfoResultHandler, but calls showRefreshSpinner
    // before they are filled.
    this.owner.removeDialog(Audio451897.DIALOG_GETTING_TRACK_INFO);
    this.owner.showTimeLabel();
    this.owner.showRefreshSpinner();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshControls();
    // This is set before showDialog, so it is already true when the dialog opens.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio451897.DIALOG_TRACK_INFO);
  }
}
