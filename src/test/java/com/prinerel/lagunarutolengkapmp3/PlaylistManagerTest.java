package com.prinerel.lagunarutolengkapmp3;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.";
    private static final String X = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.";
    private static final String FILE = "Audio451860_playlist.json";
    private final Application context = RuntimeEnvironment.getApplication();

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    private BroadcastRecorder record(String prefix) {
        return new BroadcastRecorder(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /** As Audio451860.loadPlaylist builds it. */
    private Intent load(long maxAgeMillis) {
        return new Intent(M + "action.LOAD", null, context, Audio451860_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** As Audio451860.expandPlaylist sets the current playlist and builds its intent. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio451860/playlist_878440_245788_451860";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = Playlist.PlaylistMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClass = "com.prinerel.lagunarutolengkapmp3.Audio451860";
        Audio451860_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(M + "action.EXPAND", null, context, Audio451860_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Audio451860_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio451860_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio451860_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio451860_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        BroadcastRecorder recorder = record(M);
        run(Audio451860_PlaylistManager.class, expand());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.actions());
        Playlist expanded = Audio451860_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).title);
        assertEquals("Audio451860/playlist_878440_245788_451860", expanded.folder);
        assertEquals(expanded.id, recorder.last("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(context.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio451860_PlaylistManager.getStatus(context));

        Audio451860_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451860_PlaylistManager.class, load(86400000L));

        assertEquals("PLAYLIST_LOADED", recorder.actions().get(2));
        Playlist loaded = Audio451860_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameSource(expanded));
        assertEquals(expanded.getItem(2).description, loaded.getItem(2).description);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.id, recorder.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio451860_PlaylistManager.getStatus(context));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        BroadcastRecorder recorder = record(M);
        run(Audio451860_PlaylistManager.class, load(86400000L));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), recorder.actions());
        assertEquals("NOT_FOUND", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(FILE, recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "FILENAME"));

        run(Audio451860_PlaylistManager.class, expand());
        Thread.sleep(20);
        Audio451860_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451860_PlaylistManager.class, load(5L));
        assertEquals("PLAYLIST_NOT_LOADED", recorder.actions().get(3));
        assertEquals("STALE", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertNull(Audio451860_PlaylistManager.getCurrentPlaylist());

        // A max age of 0, as createLoadIntent sends, loads the same file whatever its age.
        run(Audio451860_PlaylistManager.class, Audio451860_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("PLAYLIST_LOADED", recorder.actions().get(4));
    }

    /** Audio451891 keeps its own prefix for actions, extras and its status. */
    @Test
    public void audio451891WorksWithItsOwnActionsAndExtras() {
        String prefix = Audio451891_PlaylistManager.getActionPrefix();
        String extra = "com.example.lagunarutolengkapmp3.PlaylistManager.extra.";
        BroadcastRecorder recorder = record(prefix);
        run(Audio451860_PlaylistManager.class, expand());
        Audio451891_PlaylistManager.setCurrentPlaylist(Audio451860_PlaylistManager.getCurrentPlaylist());

        run(Audio451891_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, context, Audio451891_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Audio451891_playlist.json"));
        Audio451891_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451891_PlaylistManager.class, Audio451891_PlaylistManager.createLoadIntent(context, "Audio451891_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), recorder.actions());
        assertEquals(3, Audio451891_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio451891_PlaylistManager.getStatus(context));
        assertFalse(Audio451891_PlaylistManager.isLoadingOrExpanding(context));
    }

    /** Audio451897's loader check before reading is the failure check: a good file loads. */
    @Test
    public void audio451897LoadsASavedFile() {
        String prefix = Audio451897_PlaylistManager.getPackagePrefix();
        BroadcastRecorder recorder = record(prefix);
        run(Audio451860_PlaylistManager.class, expand());
        Audio451897_PlaylistManager.setCurrentPlaylist(Audio451860_PlaylistManager.getCurrentPlaylist());

        run(Audio451897_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, context, Audio451897_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Audio451897_playlist.json"));
        Audio451897_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451897_PlaylistManager.class, Audio451897_PlaylistManager.buildLoadIntent(context, "Audio451897_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), recorder.actions());
        assertEquals(PlaylistStatus.FRESH, Audio451897_PlaylistManager.readStatus(context));
        assertEquals(3, Audio451897_PlaylistManager.getCurrentPlaylist().size());
    }
}
