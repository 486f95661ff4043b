package com.prinerel.lagunarutolengkapmp3;

/** TrackInfoListener for UI component */
final class Audio451897_ShoutcastTrackInfoListener
  implements ShoutcastFetchTask.TrackInfoListener
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_ShoutcastTrackInfoListener(Audio451897 paramAudio451897, AudioItem paramAudioItem)
  {
    this.owner = paramAudio451897;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackData(TrackData paramTrackData)
  {
    // Passes along the item this listener was built for, together with the data.
    this.owner.showTrackInfo(this.item, paramTrackData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -1 and -3 keep the message in owner.lastHtml. Code -2 and any other code are
    // dropped.
    switch (paramInt)
    {
    case -2: 
    default: 
      return;
    case -3: 
    case -1: 
      this.owner.lastHtml = paramString;
      return;
    }
  }
}
