package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it loads no ads and leaves the ad container
 * empty.
 */
public class AdHelper {

    public static void loadAds(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
