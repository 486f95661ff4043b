package com.prinerel.lagunarutolengkapmp3;

/** TrackInfoListener for UI component */
final class Audio451897_ShoutcastTrackInfoListener
  implements ShoutcastFetchTask.TrackInfoListener
{
  final Audio451897 owner;
  final AudioItem item;
  
  Audio451897_ShoutcastTrackInfoListener(Audio451897 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackData(TrackData data)
  {
    // Passes along the item this listener was built for, together with the data.
    this.owner.showTrackInfo(this.item, data);
  }
  
  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only these two codes keep the stream's URI in owner.lastBadUri. ERROR_CONNECTION and any other
    // code are dropped.
    if (errorCode == ShoutcastFetchTask.ERROR_HTTP_STATUS || errorCode == ShoutcastFetchTask.ERROR_BAD_PAGE)
    {
      this.owner.lastBadUri = uri;
    }
  }
}
