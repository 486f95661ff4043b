/*
 * Failure path of a track-info request on an Audio451897 screen: removes the progress dialog, then
 * shows a long toast; no info fields change.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

final class Audio451897_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio451897 owner;
  
  Audio451897_TrackInfoErrorRunnable(Audio451897 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio451897.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
