package com.prinerel.lagunarutolengkapmp3;

final class Audio451897_TrackInfoResultHandler
  implements TrackInfoCallback
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_TrackInfoResultHandler(Audio451897 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed before the track info dialog is shown.
    this.owner.removeDialog(Audio451897.DIALOG_GETTING_TRACK_INFO);
    this.owner.showTimeLabel();
    this.owner.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are cleared so values from an earlier item do not
    // remain. Title and description always come from the item.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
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
    // Set before the track info dialog is shown.
    this.owner.showingTrackInfo = true;
    this.owner.showRefreshSpinner();
    this.owner.showDialog(Audio451897.DIALOG_TRACK_INFO);
  }
}
