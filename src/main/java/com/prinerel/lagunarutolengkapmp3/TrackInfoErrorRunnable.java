package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

/**
 * A Runnable that reports an error occurred when attempting to
 * retrieve track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /** Hosting Activity. */
    final Audio451878 audio;

    TrackInfoErrorRunnable(Audio451878 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast so it does not stay open after the failure.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
