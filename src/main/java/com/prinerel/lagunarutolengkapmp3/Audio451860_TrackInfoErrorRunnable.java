package com.prinerel.lagunarutolengkapmp3;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast; no info fields change.
 */
final class Audio451860_TrackInfoErrorRunnable implements Runnable {
    final Audio451860 owner;
    
    Audio451860_TrackInfoErrorRunnable(final Audio451860 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio451860.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
