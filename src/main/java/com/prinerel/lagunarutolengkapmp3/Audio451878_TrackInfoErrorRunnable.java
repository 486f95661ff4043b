/*
 * Failure path for track info: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving every track info field as it was.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

final class Audio451878_TrackInfoErrorRunnable implements Runnable {
    final Audio451878 owner;
    
    Audio451878_TrackInfoErrorRunnable(final Audio451878 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
