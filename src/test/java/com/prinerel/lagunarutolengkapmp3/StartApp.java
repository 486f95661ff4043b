package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example (not a test; its name keeps plain `mvn test` from running it): plays the host's
 * part. It starts the launcher activity that the manifest declares, or the activity named by
 * -Dactivity=<class name> as the system would from an Intent, prints the toolbar title and the
 * other texts the screen shows (the tile titles), and saves a screenshot to target/screens/.
 *
 *     mvn -q test -Dtest=StartApp [-Dactivity=com.prinerel.lagunarutolengkapmp3.Dashboard_000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_MAIN).setClassName(context, name);
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // As the system would, the playback service that the audio screens bind answers with its binder.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), audioService.onBind(null));
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();

        // Glide decodes images on its own threads and hands them to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Started " + activityClass.getName());
        View toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + (toolbar instanceof Toolbar ? ((Toolbar) toolbar).getTitle() : activity.getTitle()));
        printTexts(activity.findViewById(android.R.id.content), toolbar);

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File file = new File("target/screens", activityClass.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view, View toolbar) {
        if (view == toolbar || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), toolbar);
    }
}
