package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities named by class name in the resource arrays.
 */
public class NavigationHelper {

    public static void startActivity(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
