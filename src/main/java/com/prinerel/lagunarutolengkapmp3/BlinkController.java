package com.prinerel.lagunarutolengkapmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a fixed interval between start and stop, for example to
 * blink the elapsed time while playback is paused.
 */
public final class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a second start restarts the interval rather than doubling it. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
