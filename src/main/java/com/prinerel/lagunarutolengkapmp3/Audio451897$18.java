package com.prinerel.lagunarutolengkapmp3;

final class Audio451897$18
  implements Runnable
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897$18(Audio451897 paramAudio451897, AudioItem paramAudioItem)
  {
    this.owner = paramAudio451897;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Leaves the info fields as a null TrackInfo does in Audio451897$17, but calls access$5500
    // before they are filled.
    this.owner.removeDialog(3);
    Audio451897.access$5300(this.owner);
    Audio451897.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoSong = "";
    this.owner.infoAlbum = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audio451897.access$5100(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
