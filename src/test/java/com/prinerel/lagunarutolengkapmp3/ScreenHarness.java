package com.prinerel.lagunarutolengkapmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the audio screen tests set up alike: a running AudioService bound to the screen, the screen
 * opened from its dashboard tile, and the service Intents it starts handed on as the system would.
 */
final class ScreenHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The AudioService that answers the screen's bindService; a new one after {@link #bindAudioService()}. */
    AudioService service;

    ScreenHarness() {
        // As a device would know it: each placeholder track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindAudioService();
    }

    /** A running AudioService answers the screen's bindService. */
    void bindAudioService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the dashboard tile at the given position, as the app does. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int tile) {
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(tile).performClick();
        return Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup().visible();
    }

    /** Hands the screen's AudioService intents to the service, as the system would; returns the others. */
    List<Intent> started() {
        List<Intent> others = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
            else others.add(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    /** The screen's row at the given position. */
    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses the track's row and picks the entry from the context menu the screen builds. */
    void pickFromContextMenu(Activity screen, int position, int entry) {
        row(screen, position).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(app.getString(entry)))
                shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
