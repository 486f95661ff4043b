package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of every screen: the subclass's content below the app bar that the theme's
 * app_bar_layout attribute names, the toolbar with its title, and the up arrow to the parent
 * dashboard when isParentReachable() says so.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen is reached from a parent dashboard.
     */
    public static class MaterialHelper {
        /**
         * True in the "material" style when the activity's class is one of the class names of
         * its parent (getParentClassNamesArray()), so the up arrow leads back to that parent.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) return false;
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return classNames != null && Arrays.asList(classNames).contains(activity.getClass().getName());
        }
    }

    /** Null when isToolbarEnabled() is false or the theme names no app bar layout. */
    protected Toolbar toolbar;

    /** Shared-element transitions between activities exist from API 21. */
    protected boolean transitionsEnabled;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names listed by the parent dashboard. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's content with setContentView(int). */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        setContentView();

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (isParentReachable()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Puts the layout below the theme's app bar layout, whose toolbar becomes the action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        int appBarLayout = isToolbarEnabled() ? ThemeUtils.getResourceId(getTheme(), R.attr.app_bar_layout) : 0;
        if (appBarLayout == 0) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(appBarLayout, root);
        getLayoutInflater().inflate(layoutResID, root);
        super.setContentView(root);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
    }

    public void setToolbarTitle(int resId) {
        // The action bar (the toolbar) shows the activity's title; onPostCreate sets it again, so
        // the toolbar's own title would be replaced.
        setTitle(resId);
    }

    /**
     * The up arrow returns to the parent dashboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(Dashboard_000.createIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Common part of the subclasses' onCreateOptionsMenu(Menu), after they have inflated their
     * own items. The callers all pass false; the flag changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hook for loading ads once the screen is up; the ad network is not rebuilt (see AdHelper),
     * so nothing calls it here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for the toolbar and theme colours taken from a header image (-1: none). The screens
     * have no header image, so nothing calls it here.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }
}
