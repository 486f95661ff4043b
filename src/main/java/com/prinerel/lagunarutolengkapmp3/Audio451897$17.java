package com.prinerel.lagunarutolengkapmp3;

final class Audio451897$17
  implements TrackInfoCallback
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897$17(Audio451897 paramAudio451897, AudioItem paramAudioItem)
  {
    this.owner = paramAudio451897;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    Audio451897.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    // With no track info, artist, song and album are cleared so values from an earlier item do not
    // remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoSong = paramTrackInfo.song;
      this.owner.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoSong = "";
      this.owner.infoAlbum = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audio451897.access$5100(this.owner);
    // Set before showDialog(2).
    this.owner.trackInfoShown = true;
    Audio451897.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
