/*
 * Robolectric tests drive the Audio451860 screen through ScreenHarness, whose service field is the
 * AudioService the screen uses. runServices runs each started SetRingtoneService Intent on a fresh
 * IntentService and then idles the main looper, and each helper that triggers a screen action
 * calls it afterwards. trackInfo polls for the dialog because track data is fetched in the
 * background. The tests cover the track list, playback controls, shuffle and repeat modes kept
 * across a new service, the info dialog for an asset and for live streams served by
 * LocalHttpServer, setting a ringtone with and without settings access, and sharing.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static com.prinerel.lagunarutolengkapmp3.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio451860Test {
    /**
     * Asset folder of this screen's tracks; the tests open files in it directly to register tags
     * and compare sizes.
     */
    private static final String FOLDER = "Audio451860/playlist_878440_245788_451860";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness harness;
    /**
     * Both this and screen are replaced by every open, so after reopen they refer to the new
     * screen.
     */
    private ActivityController<Audio451860> controller;
    private Audio451860 screen;

    @Before
    public void setUp() {
        harness = new ScreenHarness();
    }

    /**
     * Closes the screen and opens it again. Robolectric prepares a managed dialog only when it
     * first creates it (Android does at each show), so each track info dialog is asked of a new screen.
     */
    private void reopen() {
        // Only the screen is destroyed; harness.service stays alive across the reopen.
        controller.pause().stop().destroy();
        open();
    }

    /** Opens the screen from the dashboard's first tile and runs what it asks of the services. */
    private void open() {
        controller = harness.open(Audio451860.class, 0);
        screen = controller.get();
        runServices();
    }

    /** As the system would, hands the Intents the screen started to AudioService and SetRingtoneService. */
    private void runServices() {
        // Only SetRingtoneService Intents are run here. Idling the main looper afterwards delivers
        // the LocalBroadcastManager broadcast the service sent.
        for (Intent intent : harness.started())
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return ScreenHarness.row(screen, position);
    }

    /** Long-presses the track's row, picks the entry from its context menu and runs what it asks of the services. */
    private void pickFromContextMenu(int position, int entry) {
        harness.pickFromContextMenu(screen, position, entry);
        runServices();
    }

    /** Asks for the track's info and returns its dialog once the background fetch has answered. */
    private Dialog trackInfo(int position) throws InterruptedException {
        pickFromContextMenu(position, R.string.audio_context_menu_track_info);
        View title = null;
        // Up to 500 rounds 20 ms apart, about 10 seconds. Each round sleeps so the background
        // fetch can finish and idles the looper so its result reaches the UI, and the loop stops
        // once a showing dialog has a title_text view.
        for (int i = 0; i < 500 && title == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            title = (dialog != null && dialog.isShowing()) ? dialog.findViewById(R.id.title_text) : null;
        }
        // Fails when no such dialog appeared within the wait.
        assertNotNull(title);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openedFromTheDashboardListsThePlaylistTitles() {
        open();
        String[] titles = app.getResources().getStringArray(R.array.Audio451860_track_titles);
        // getChildCount counts laid-out rows, so this holds only while every track fits on screen.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i).findViewById(R.id.row_title)));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsAct() {
        open();
        // Position 1 is the second track, hence "Track 2".
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlayerState.Playing, harness.service.getState());
        assertEquals("Track 2", text(screen.findViewById(R.id.track_title)));
        // "0:02" means the second track lasts 2000 to 2999 ms, since TimeFormat drops the leftover
        // milliseconds.
        assertEquals("0:02", text(screen.findViewById(R.id.time_total)));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlayerState.Paused, harness.service.getState());
        // Pausing swaps the pause control for the play control.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(AudioService.PlayerState.Playing, harness.service.getState());
        assertEquals("Track 3", text(screen.findViewById(R.id.track_title)));

        // Opened again while the service plays, the screen does not start its first track.
        reopen();
        assertEquals("Track 3", harness.service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuSurviveARestart() {
        open();
        ShadowActivity shadow = shadowOf(screen);
        shadow.clickMenuItem(R.id.shuffle_mode_on);
        shadow.clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, harness.service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());

        // The old service is destroyed and a new one bound, so the modes read back below must come
        // from stored state, not the old instance.
        controller.pause().stop().destroy();
        harness.service.onDestroy();
        harness.bindAudioService();
        open();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, harness.service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
        // The checked toolbar items show that the screen carried the restored modes into its menu.
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatusPage() throws Exception {
        // As a device would know them: the tags in the second track's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track_2.ogg");
        // With the transform set above, this source is keyed as "asset@" plus the start offset, so
        // the app's own descriptor for the same asset finds these tags.
        DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        afd.close();

        open();
        Dialog info = trackInfo(1);
        // Track title, a blank line, then the title tag: "Track 2" + "\n\n" + "Song".
        assertEquals("Track 2\n\nSong", text(info.findViewById(R.id.title_text)));
        assertEquals("Singer", text(info.findViewById(R.id.artist_text)));
        assertEquals("Album", text(info.findViewById(R.id.album_text)));
        assertEquals("2001", text(info.findViewById(R.id.year_text)));
        // A file has no status page, so the Shoutcast text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // One server returns a valid status page and the other a page parse rejects;
        // try-with-resources stops both.
        try (LocalHttpServer station = new LocalHttpServer(); LocalHttpServer other = new LocalHttpServer()) {
            // Seven comma fields: 12 current, status 1, peak 30, max 100, 10 unique, 128 kbps, and
            // title "Artist - Song". They reappear in the expected dialog text below.
            station.serve("/7.html", "text/html", "<html><body>12,1,30,100,10,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
            // Turns the third track on the service's playlist into a live stream in place.
            // ShoutcastFetchTask resolves "/7.html" against this URL, so the ";stream.mp3" path is
            // dropped.
            AudioItem live = harness.service.getPlaylist().getItem(2);
            live.trackType = AudioItem.TrackType.LIVE_STREAM;
            live.uri = station.url("/;stream.mp3");
            reopen();
            info = trackInfo(2);
            assertEquals("Track 3\n\nArtist - Song", text(info.findViewById(R.id.title_text)));
            // Status 1 is non-zero, hence "Stream is online"; the listener line pairs current 12
            // with unique 10.
            assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(info.findViewById(R.id.shoutcast_text)));
            // A live stream shows no tag rows.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

            // A server whose page is no status page: the track's own title only
            other.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
            live.uri = other.url("/;stream.mp3");
            reopen();
            info = trackInfo(2);
            // "Not here" splits into one field, so parse returns null and the title keeps only the
            // track's own name.
            assertEquals("Track 3", text(info.findViewById(R.id.title_text)));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void ringtoneWithTheSettingsPermissionIsSetElseTheSettingsScreenIsAsked() throws Exception {
        // Mounted storage, the storage permission and MODE_ALLOWED for OP_WRITE_SETTINGS let
        // SetRingtoneService both write the copy and change the default ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        open();
        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // Set by the SetRingtoneService run that pickFromContextMenu triggered.
        android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track_1.ogg");
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            int size = 0;
            // Counts the bytes readable through the media store URI; matching the asset's length
            // shows the whole first track was copied.
            while (in.read() != -1)
                size++;
            assertEquals(afd.getLength(), size);
        }
        afd.close();

        // With settings access refused, the screen asks in a dialog, and its positive button
        // should open the system screen for granting that access.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pickFromContextMenu(1, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The package URI makes the settings screen open on this app's entry.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The current track's title, "Track 1" on a newly opened screen, follows "Listening to ".
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
