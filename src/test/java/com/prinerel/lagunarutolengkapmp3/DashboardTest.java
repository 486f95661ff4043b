/*
 * Starts the app's launcher activity under Robolectric and checks its RecyclerView dashboard
 * against two string-array resources. There must be one tile per entry of activity_000_titles, in
 * order. A click on the tile at index i must start the activity named at index i of
 * activity_000_classes. startLauncher finds the launcher through the package manager and builds it
 * fully visible, so the list is laid out before the tests inspect its children.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity startLauncher() throws Exception {
        // Resolving the launch intent, rather than naming a class, ties the test to whatever
        // activity the manifest marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, which
        // fails the test early.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; visible() attaches its
        // window so the RecyclerView lays out its children.
        return Robolectric.buildActivity(launcher, intent).setup().visible().get();
    }

    @Test
    public void launcherShowsOneTilePerTitle() throws Exception {
        RecyclerView recycler = (RecyclerView) startLauncher().findViewById(R.id.recycler);
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // getChildCount counts only laid-out tiles, so this holds only while every title fits on
        // the screen at once.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void tappingATileStartsTheActivityAtItsIndex() throws Exception {
        Activity dashboard = startLauncher();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            recycler.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the activity that its own click started.
            assertEquals(classNames[i], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
