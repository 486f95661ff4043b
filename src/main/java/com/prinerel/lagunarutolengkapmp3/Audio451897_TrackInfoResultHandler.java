package com.prinerel.lagunarutolengkapmp3;

final class Audio451897_TrackInfoResultHandler
  implements TrackInfoCallback
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_TrackInfoResultHandler(Audio451897 paramAudio451897, AudioItem paramAudioItem)
  {
    this.owner = paramAudio451897;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.showTimeLabel();
    this.owner.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are cleared so values from an earlier item do not
    // remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshControls();
    // Set before showDialog(2).
    this.owner.showingTrackInfo = true;
    this.owner.showRefreshSpinner();
    this.owner.showDialog(2);
  }
}
