package com.prinerel.lagunarutolengkapmp3;

final class Audio451897_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_ShowTrackInfoRunnable(Audio451897 paramAudio451897, AudioItem paramAudioItem)
  {
    this.owner = paramAudio451897;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Leaves the info fields as a null TrackInfo does in Audio451897_TrackInfoResultHandler, but calls showRefreshSpinner
    // before they are filled.
    this.owner.removeDialog(3);
    this.owner.showTimeLabel();
    this.owner.showRefreshSpinner();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshControls();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
