package com.prinerel.lagunarutolengkapmp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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

    /**
     * The colour that the attribute of the context's theme holds.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource id that the attribute of the context's theme refers to, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        return getResourceId(context.getTheme(), attr);
    }

    /**
     * The context's theme with the style (such as a theme overlay) applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The active colour dimmed as the theme dims what is disabled (its disabledAlpha).
     */
    public static int getInactiveTextColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }
}
