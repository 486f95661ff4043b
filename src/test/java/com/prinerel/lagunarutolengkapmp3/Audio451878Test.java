/*
 * Robolectric tests drive the Audio451878 screen through a ScreenHarness opened as from its
 * dashboard tile. They click rows, player controls and mode indicators, pick context menu items,
 * and check what reaches the harness's service, the "AudioActivity" preferences, dialogs, toasts
 * and started intents. Each test gets a fresh harness and screen from setUp, and harness.started()
 * is called after every action that may start the service, before the service or the next started
 * intent is read. Work that runs on AsyncTask's thread, such as tag reading or a live stream
 * fetch, is waited for by polling the main looper.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.prinerel.lagunarutolengkapmp3.ScreenHarness.row;
import static com.prinerel.lagunarutolengkapmp3.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio451878 is the Audio451860 screen under other names: these tests go through its own code
 * only, and look at what it hands to the shared parts (service intents, dialogs, toasts).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio451878Test {
    /**
     * Package prefix that the preference file names are built on, as in P + "AudioActivity".
     */
    private static final String P = "com.prinerel.lagunarutolengkapmp3.";
    /**
     * The Robolectric application, used for preferences, string resources, app ops and permission
     * grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness harness;
    private Audio451878 screen;

    @Before
    public void setUp() {
        // A new harness for each test, so no player state carries over from an earlier test.
        harness = new ScreenHarness();
        // Opened from its dashboard tile, as the app does.
        screen = harness.open(Audio451878.class, 1).get();
        // Called once after opening, as after each action below, before any test reads the service
        // or the next started intent.
        harness.started();
    }

    @Test
    public void opensWithItsTitleAndItsTracks() {
        assertEquals("Playlist 2", screen.getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list holds two tracks, so two rows are laid out; index 1 is the second row, "Track
        // 2".
        assertEquals(2, recycler.getChildCount());
        assertEquals("Track 2", text(recycler.getChildAt(1).findViewById(R.id.row_title)));
    }

    @Test
    public void aRowPlaysItsTrackAndPauseAndPrevAct() {
        // Clicking the second row should make the service play Track 2 and show its title and the
        // pause button.
        row(screen, 1).performClick();
        harness.started();
        assertEquals(AudioService.PlayerState.Playing, harness.service.getState());
        assertEquals("Track 2", harness.service.getCurrentItem().title);
        assertEquals("Track 2", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pausing swaps the buttons: play becomes visible and pause is gone.
        screen.findViewById(R.id.pause).performClick();
        harness.started();
        assertEquals(AudioService.PlayerState.Paused, harness.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Prev from a paused Track 2 moves to Track 1 and plays again, so it acts on the paused
        // state too.
        screen.findViewById(R.id.prev).performClick();
        harness.started();
        assertEquals(AudioService.PlayerState.Playing, harness.service.getState());
        assertEquals("Track 1", text(screen.findViewById(R.id.track_title)));

        // Opened again while the service plays Track 2, the screen does not start its first track.
        screen.findViewById(R.id.next).performClick();
        harness.started();
        // The screen returned by open is not kept; the check is only on what the service plays
        // after it.
        harness.open(Audio451878.class, 1);
        harness.started();
        assertEquals("Track 2", harness.service.getCurrentItem().title);
    }

    @Test
    public void theIndicatorsSwitchAndStoreTheModes() {
        // The shuffle indicator toggles the mode, shows a toast and stores "SHUFFLE" under
        // PLAYLIST_MODE in the AudioActivity preferences.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        // Repeat steps through modes on each click: the first click gives ONE_TRACK, the second
        // ALL_TRACKS with its toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTrackOrTellsOfAMissingAssetOrAFailedFetch() throws Exception {
        // Row 0 is Track 1, whose asset is readable, so a dialog with the tags is expected.
        harness.pickFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The tags are read on AsyncTask's thread; the result comes back through the main looper.
        Dialog dialog = null;
        // Polls up to 500 times at 20 ms, about 10 seconds, until the latest dialog is showing and
        // has a title_text view; a dialog without that view, such as one shown while the tags are
        // read, keeps the loop going.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertEquals("Track 1", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Silent placeholder track 1", text(dialog.findViewById(R.id.description_text)));
        // A plain track has no stream status, so the shoutcast line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // The adapter's item is changed in place, so the next pick on row 1 uses the new uri.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.uri = "missing.ogg";
        harness.pickFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        // Only one idle is run before the check, so the missing-asset toast is expected without
        // the wait loop used for the tags.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to open missing.ogg", ShadowToast.getTextOfLatestToast());

        // A live stream whose server has no status page: this screen tells of the error.
        try (LocalHttpServer server = new LocalHttpServer()) {
            item.trackType = AudioItem.TrackType.LIVE_STREAM;
            // The server is given no paths to serve, so "/stream" has no status page and the fetch
            // fails.
            item.uri = server.url("/stream");
            harness.pickFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
            String error = app.getString(R.string.error_getting_track_info);
            // Same bound as the tags wait, about 10 seconds, stopping as soon as the error toast
            // is the latest one.
            for (int i = 0; i < 500 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancellingALiveStreamFetchShowsNoTrackInfo() throws Exception {
        // The fetch is held back, so the cancel comes while it waits to run.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        try (LocalHttpServer server = new LocalHttpServer()) {
            AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            item.trackType = AudioItem.TrackType.LIVE_STREAM;
            item.uri = server.url("/stream");
            harness.pickFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
            // The latest dialog here is the one shown while the fetch is pending; cancelling it
            // must stop the track info.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.error_trackinfo_cancelled), ShadowToast.getTextOfLatestToast());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no track-info dialog, one with a title_text view, is showing after the
        // cancel.
        assertFalse(latest.isShowing() && latest.findViewById(R.id.title_text) != null);
    }

    @Test
    public void alarmSoundGoesThroughTheSettingsScreenAndTheStoragePermission() {
        // External storage is reported mounted, so the flow does not stop at a storage-state
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied, so the screen must first explain and send the user to the
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        harness.pickFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Back from the settings screen with the permission, the flow goes on to the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result comes back with the permission now allowed, and the screen goes on to ask for
        // storage with request code 3.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, so the flow goes on to start
        // SetRingtoneService.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

        Intent intent = harness.started().get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Request code 3 is the alarm sound, RingtoneManager.TYPE_ALARM (4).
        assertEquals(4, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        // The folder handed on is the screen's playlist path, which matches the one used for its
        // expander in the other screen's tests.
        assertEquals("Audio451878/playlist_878440_245788_451878", intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        // The item handed on is the track of row 1, where the menu was opened.
        assertEquals("Track 2", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void sharingARowSendsItsTrack() {
        harness.pickFromContextMenu(screen, 1, R.string.audio_context_menu_share);
        // Sharing starts an ACTION_SEND activity whose text names the row's track.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
