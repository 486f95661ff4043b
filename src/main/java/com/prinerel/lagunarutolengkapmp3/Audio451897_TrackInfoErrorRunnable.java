package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

final class Audio451897_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio451897 owner;
  
  Audio451897_TrackInfoErrorRunnable(Audio451897 paramAudio451897)
  {
    this.owner = paramAudio451897;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
