package com.prinerel.lagunarutolengkapmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads themes and theme attributes.
 */
public class ThemeUtils {

    /**
     * The theme the manifest gives the activity (the application's theme when it names none, or
     * when the activity is not declared).
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        int themeId;
        try {
            themeId = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            themeId = context.getApplicationInfo().theme;
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The resource id that the theme's attribute refers to, or 0.
     */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }
}
