/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause and
 * stop intents, then checks the order of the local broadcasts it sends and its playback state. A
 * BroadcastRecorder registered in setUp collects STATE_CHANGED and TRACK_CHANGED broadcasts.
 * events() flushes the main looper and drains them, so each assertion sees only what happened
 * since the previous call. The shadow media player reports every data source as 2000 ms long,
 * which lets the first test reach a track's end by advancing the looper clock. The second test
 * checks that a play request for another playlist first starts that playlist's manager and plays
 * only once the loaded playlist is handed back.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix that the service's action and extra names begin with; short suffixes are
     * appended to it below.
     */
    private static final String P = "com.prinerel.lagunarutolengkapmp3.";
    private final Context context = RuntimeEnvironment.getApplication();
    private BroadcastRecorder recorder;
    private AudioService service;

    @Before
    public void setUp() {
        // As a device would know it: each placeholder track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registered before the service is created so that no broadcast sent by the first command
        // is missed.
        recorder = new BroadcastRecorder(context, P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** The broadcasts since the last call: STATE_CHANGED as its state name, others as their action. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Called for its side effect: it idles the main looper, delivering any queued local
        // broadcasts into received before the loop reads them.
        recorder.actions();
        for (Intent intent : recorder.received)
            events.add(intent.getAction().endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE") : "TRACK_CHANGED");
        // Clearing makes the next call report only newer broadcasts, so each step of the first
        // test is compared on its own.
        recorder.received.clear();
        return events;
    }

    private void start(String action, int trackIndex) {
        // Calls onStartCommand directly with flags 0 and start id 1; pause and stop calls pass -1
        // as the track index.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
    }

    @Test
    public void playsPausesMovesOnAtCompletionAndStops() {
        Playlist playlist = PlaylistTest.screenPlaylist(context);
        service.setPlaylist(playlist);

        start(service.getPlayAction(), 0);
        // Playing track 0 broadcasts the track change first, then the state moves through
        // Preparing to Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing"), events());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        start(service.getPauseAction(), -1);
        start(service.getPlayAction(), 0);
        // Resuming the paused track gives no TRACK_CHANGED or Preparing, only the state change
        // back to Playing.
        assertEquals(Arrays.asList("Paused", "Playing"), events());

        // Advancing the clock by the 2000 ms the media info provider reports lets the shadow
        // player finish track 0. The service then moves on by itself, so the playlist index goes
        // from 0 to 1 and "Track 2" starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentItem().title);

        start(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), events());
        assertEquals(-1, service.getCurrentPosition());
        // Stopping also takes the service out of the foreground, so no foreground notification
        // remains.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManager() {
        service.setPlaylist(PlaylistTest.screenPlaylist(context));
        // An explicit intent for the other playlist's manager service, wrapped below in a
        // PendingIntent that the service fires to get that playlist loaded.
        Intent load = new Intent().setClassName(context, P + "Audio451878_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "com.prinerel.lagunarutolengkapmp3.Audio451878")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)), 0, 1);
        // Instead of playing, the service started the manager named in the PendingIntent; with
        // nothing played, no broadcast has been sent yet.
        assertEquals(P + "Audio451878_PlaylistManager",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList(), events());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio451878/playlist_878440_245788_451878";
        expander.ownerClass = "com.prinerel.lagunarutolengkapmp3.Audio451878";
        Playlist other = expander.addTracks(context, R.array.Audio451878_track_files, R.array.Audio451878_track_titles,
                R.array.Audio451878_track_descriptions, R.array.Audio451878_track_types).build();
        // Handing the loaded playlist to the static callback resumes the waiting play request: the
        // service switches to it and starts the track index 1 that the original intent carried.
        AudioService.onPlaylistLoaded(other);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing"), events());
        assertEquals(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
    }
}
