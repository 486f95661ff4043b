/*
 * Robolectric tests for the Audio451897 screen, which starts playing its first track when opened
 * and can wait for its playlist manager to finish loading. setUp only makes the harness and has
 * AsyncTasks run inline, so tag reads and live stream fetches finish before the next line and no
 * polling is needed; each test opens the screen itself, which lets a test set preferences or app
 * ops first. Context menu picks go straight to onContextItemSelected with a group id and position,
 * followed by a main looper idle. Results are checked on the harness's service, preferences, error
 * dialogs and the intent handed to SetRingtoneService.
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
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.prinerel.lagunarutolengkapmp3.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio451897 is the Audio451860 screen under other names: these tests take its own code where it
 * differs (auto play, the manager's loading check, its dialogs) and look at what it hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio451897Test {
    /**
     * Package prefix that the preference file names are built on.
     */
    private static final String P = "com.prinerel.lagunarutolengkapmp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness harness;
    private Audio451897 screen;

    @Before
    public void setUp() {
        // Runnable::run executes each AsyncTask on the calling thread, so its result is posted
        // before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        harness = new ScreenHarness();
    }

    /** Opens the screen from its dashboard tile, as the app does. */
    private void open() {
        // Tile argument 2; the title check expects "Playlist 3" for it. Calling open again
        // replaces screen with a new instance.
        screen = harness.open(Audio451897.class, 2).get();
        harness.started();
    }

    /**
     * Builds a menu item whose id is the row position and whose group picks the action (6 for
     * track info, 2 for notification sound in these tests), then idles the main looper so the work
     * the screen posts has run.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensPlayingItsFirstTrackAndSharesIt() {
        open();
        assertEquals("Playlist 3", screen.getTitle().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        // Unlike Audio451878, this screen starts playback of its first track on opening, with no
        // row clicked.
        assertEquals(AudioService.PlayerState.Playing, harness.service.getState());
        assertEquals("Track 1", text(screen.findViewById(R.id.track_title)));
        // The options menu share item shares the track now playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.next).performClick();
        harness.started();
        assertEquals("Track 2", harness.service.getCurrentItem().title);
        // Opened again while the service plays, the screen does not start its first track.
        open();
        assertEquals("Track 2", harness.service.getCurrentItem().title);
        screen.findViewById(R.id.pause).performClick();
        harness.started();
        assertEquals(AudioService.PlayerState.Paused, harness.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void whileItsManagerLoadsTheListComesFromIt() {
        String prefix = Audio451897_PlaylistManager.getPackagePrefix();
        // The preference file is named by the prefix without its last character; commit writes
        // STATUS synchronously so the screen sees LOADING when it opens.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        open();
        // While the manager reports LOADING the screen sets no adapter and waits.
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());

        // Builds the same two-track list the manager would, from the screen's own resource arrays,
        // and makes it the manager's current playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio451897/playlist_878440_245788_451897";
        expander.ownerClass = Audio451897.class.getName();
        Audio451897_PlaylistManager.setCurrentPlaylist(expander.addTracks(app, R.array.Audio451897_track_files,
                R.array.Audio451897_track_titles, R.array.Audio451897_track_descriptions, R.array.Audio451897_track_types).build());
        // The PLAYLIST_LOADED broadcast under the same prefix tells the waiting screen that the
        // list is ready.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        harness.started();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The stopped service plays the first track of the list that came.
        assertEquals("Track 1", harness.service.getCurrentItem().title);
    }

    @Test
    public void theIndicatorsSwitchAndStoreTheModes() {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Here the shuffle mode is checked on the service's playlist rather than in the
        // preferences.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, harness.service.getPlaylist().mode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.service.getRepeatMode());
        // The repeat mode is stored by its enum name under REPEAT_MODE in the AudioActivity
        // preferences.
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    /** The title and message of the error dialog last shown. */
    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = text(dialog.findViewById(R.id.alertTitle)) + ": " + text(dialog.findViewById(android.R.id.message));
        dialog.dismiss();
        return shown;
    }

    @Test
    public void trackInfoShowsTheTagsOrAReadError() throws Exception {
        // As a device would read them from the track files
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        // Every file descriptor maps to the data source "track", so any track file read gives the
        // artist "An Artist".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        open();
        // Group 6 with position 1 asks for the info of the second row, Track 2.
        contextItem(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track 2, An Artist", text(dialog.findViewById(R.id.title_text)) + ", " + text(dialog.findViewById(R.id.artist_text)));
        // A file track has no stream status, so the shoutcast line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // A track file the retriever cannot read
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("track"), new IllegalArgumentException("not audio"));
        // The retriever now throws for the same data source, so the screen must show an error
        // dialog instead of the tags.
        contextItem(6, 1);
        assertEquals("Track info: Unable to read the track file", errorShown());

        // A folder that does not exist makes opening the track fail, which gives the same read
        // error.
        harness.service.getPlaylist().folder = "missing";
        contextItem(6, 1);
        assertEquals("Track info: Unable to read the track file", errorShown());

        // A live stream whose server has no status page
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The service's own playlist item is changed, so the screen reads the new type and uri
            // from it.
            AudioItem item = harness.service.getPlaylist().getItem(1);
            item.trackType = AudioItem.TrackType.LIVE_STREAM;
            item.uri = server.url("/stream");
            contextItem(6, 1);
            // With no status page at /stream, the fetch ends in the general track info error.
            assertEquals("Track info: Error getting track info", errorShown());
        }
    }

    @Test
    public void notificationSoundAsksForSettingsThenStorageThenHandsTheTrackOn() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied by its string op name, so the screen must ask before going on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Group 2 with position 1 asks to set the second row, Track 2, as the notification sound.
        contextItem(2, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shown first explains why the settings permission is needed.
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.findViewById(android.R.id.message)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Both allowed on the settings screen and when asked
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result code is RESULT_CANCELED, yet the test expects the flow to go on, because the
        // permission itself is now allowed.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Storage is already granted, so no storage request comes between the settings return and
        // the ringtone service start.
        Intent intent = harness.started().get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Request code 2 is the notification sound, RingtoneManager.TYPE_NOTIFICATION (2).
        assertEquals(2, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals("Track 2", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }
}
