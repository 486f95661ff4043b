/*
 * Failure path of a track-info request on an Audio451878 screen: closes dialog 3, then shows a
 * long toast; no track info fields change.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

final class Audio451891_TrackInfoErrorRunnable implements Runnable {
    final Audio451878 outer;

    Audio451891_TrackInfoErrorRunnable(Audio451878 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 goes first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
