package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.TypedValue;

/**
 * The app's name and theme colour, as the audio screens show them.
 */
public final class AppTheme {
    private AppTheme() {
    }

    /** The primary colour of the app's theme. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The app's label; the theme colour the screens pass along does not change it. */
    public static String getAppName(Context context, int themeColor) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
