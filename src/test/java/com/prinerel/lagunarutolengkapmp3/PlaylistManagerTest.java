/*
 * Exercises the per-screen playlist-manager IntentServices by building their LOAD, SAVE and EXPAND
 * intents by hand and running each synchronously through run(). Managers keep their playlist in
 * static state. A test therefore sets it with a static setter before EXPAND or SAVE, clears it
 * before LOAD and reads the result with the matching getter. Results come back as local broadcasts
 * under each manager's action prefix and are recorded by BroadcastRecorder. Extras use the X
 * prefix except for Audio451891. One test also checks that every manager hands its expanded
 * playlist to AudioService.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of Audio451860's manager; the intents below append suffixes such
     * as "action.LOAD".
     */
    private static final String M = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.";
    /**
     * Extra-name prefix taken by most managers here; Audio451891's manager reads its own.
     */
    private static final String X = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.";
    /**
     * File in app-private storage that a save writes and a load reads.
     */
    private static final String FILE = "Audio451860_playlist.json";
    private final Application context = RuntimeEnvironment.getApplication();

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        // create, handleIntent and destroy take the manager through its whole lifecycle for one
        // intent on the test thread, so its broadcasts are queued by the time run returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    private BroadcastRecorder record(String prefix) {
        // Records the loaded, not-loaded, saved, expanded and error broadcasts under the given
        // prefix.
        return new BroadcastRecorder(context, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /** As Audio451860.loadPlaylist builds it. */
    private Intent load(long maxAgeMillis) {
        // Carries both the action and the explicit manager class; the max age decides whether an
        // older file still counts as loadable.
        return new Intent(M + "action.LOAD", null, context, Audio451860_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The playlist with no tracks yet that Audio451860 hands to a manager to expand. */
    private Playlist shell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio451860/playlist_878440_245788_451860";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = Playlist.PlaylistMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClass = "com.prinerel.lagunarutolengkapmp3.Audio451860";
        // No tracks are added, so the built playlist stays empty until a manager's EXPAND fills it
        // from the resource arrays.
        return expander.build();
    }

    /** An EXPAND of the manager's current playlist, with the given action and extra prefixes. */
    private Intent expand(Class<? extends IntentService> manager, String prefix, String extra) {
        // The four resource ids name the arrays a manager reads the new tracks from; the two
        // prefix arguments let one builder serve managers with different naming.
        return new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio451860_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio451860_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio451860_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio451860_track_types);
    }

    /** As Audio451860.expandPlaylist sets the current playlist and builds its intent. */
    private Intent expand() {
        // EXPAND works on the manager's current playlist, so the shell must be set before the
        // intent is handled.
        Audio451860_PlaylistManager.setCurrentPlaylist(shell());
        // SAVE_AFTER_EXPANDING makes the same run write FILE as well, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        return expand(Audio451860_PlaylistManager.class, M, X).putExtra(X + "FILENAME", FILE)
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
        // The folder the shell was built with survives expansion.
        assertEquals("Audio451860/playlist_878440_245788_451860", expanded.folder);
        assertEquals(expanded.id, recorder.last("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(context.getFileStreamPath(FILE).exists());
        // Right after a save the status is SAVED; after the load below it becomes FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio451860_PlaylistManager.getStatus(context));

        // With the in-memory playlist cleared, the playlist after the next run can only have come
        // from FILE.
        Audio451860_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 86400000 ms, one day, easily covers a file written moments ago.
        run(Audio451860_PlaylistManager.class, load(86400000L));

        // actions() never clears, so the two broadcasts from the expand run come first and the
        // load's is at index 2.
        assertEquals("PLAYLIST_LOADED", recorder.actions().get(2));
        Playlist loaded = Audio451860_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is compared by source, a track's description, folder and id, not by
        // identity.
        assertTrue(loaded.isSameSource(expanded));
        assertEquals(expanded.getItem(2).description, loaded.getItem(2).description);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.id, recorder.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio451860_PlaylistManager.getStatus(context));
    }

    /** Each manager hands the expanded playlist, not the shell it started from, to the AudioService. */
    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheAudioService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Audio451891's manager reads extras under this prefix instead of X.
        String example = "com.example.lagunarutolengkapmp3.PlaylistManager.extra.";
        // Each row holds a manager class, its action prefix, its extra prefix, and the setter and
        // getter of its static playlist. Three of the managers supply their prefixes through
        // static getters.
        List<Object[]> managers = Arrays.asList(
                new Object[]{Audio451841_PlaylistManager.class, "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.", X,
                        (Consumer<Playlist>) Audio451841_PlaylistManager::setSharedPlaylist, (Supplier<Playlist>) Audio451841_PlaylistManager::getSharedPlaylist},
                new Object[]{Audio451860_PlaylistManager.class, M, X,
                        (Consumer<Playlist>) Audio451860_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio451860_PlaylistManager::getCurrentPlaylist},
                new Object[]{Audio451878_PlaylistManager.class, Audio451878_PlaylistManager.getActionPrefix(), X,
                        (Consumer<Playlist>) Audio451878_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio451878_PlaylistManager::getCurrentPlaylist},
                new Object[]{Audio451891_PlaylistManager.class, Audio451891_PlaylistManager.getActionPrefix(), example,
                        (Consumer<Playlist>) Audio451891_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio451891_PlaylistManager::getCurrentPlaylist},
                new Object[]{Audio451897_PlaylistManager.class, Audio451897_PlaylistManager.getPackagePrefix(), X,
                        (Consumer<Playlist>) Audio451897_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio451897_PlaylistManager::getCurrentPlaylist});
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> manager = (Class<? extends IntentService>) m[0];
            Playlist shell = shell();
            ((Consumer<Playlist>) m[3]).accept(shell);
            // Both the manager and the service start from the same shell, so the check below shows
            // the service was moved to the expanded playlist.
            service.setPlaylist(shell);
            run(manager, expand(manager, (String) m[1], (String) m[2]));
            // Runs whatever the manager posted to the main looper, so any hand-off to the service
            // has happened before the check.
            shadowOf(Looper.getMainLooper()).idle();

            Playlist expanded = ((Supplier<Playlist>) m[4]).get();
            assertEquals(manager.getSimpleName(), 3, expanded.size());
            // assertSame: the service must hold the very playlist the manager reports, not an
            // equal copy and not the shell.
            assertSame(manager.getSimpleName(), expanded, service.getPlaylist());
        }
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        BroadcastRecorder recorder = record(M);
        // With no FILE to read, the load reports NOT_FOUND and echoes the file name.
        run(Audio451860_PlaylistManager.class, load(86400000L));
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), recorder.actions());
        assertEquals("NOT_FOUND", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(FILE, recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "FILENAME"));

        run(Audio451860_PlaylistManager.class, expand());
        // Waits 20 ms so the file just saved is older than the 5 ms max age of the next load,
        // which then reports STALE.
        Thread.sleep(20);
        Audio451860_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451860_PlaylistManager.class, load(5L));
        // Index 3 follows NOT_LOADED, EXPANDED and SAVED from the earlier runs.
        assertEquals("PLAYLIST_NOT_LOADED", recorder.actions().get(3));
        assertEquals("STALE", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // A stale file leaves the current playlist unset.
        assertNull(Audio451860_PlaylistManager.getCurrentPlaylist());

        // A max age of 0, as createLoadIntent sends, loads the same file whatever its age.
        run(Audio451860_PlaylistManager.class, Audio451860_PlaylistManager.createLoadIntent(context, FILE));
        // Index 4: the fifth broadcast, right after the stale attempt.
        assertEquals("PLAYLIST_LOADED", recorder.actions().get(4));
    }

    /** Audio451891 keeps its own prefix for actions, extras and its status. */
    @Test
    public void audio451891WorksWithItsOwnActionsAndExtras() {
        // The manager's own action prefix, paired below with the com.example extra prefix.
        String prefix = Audio451891_PlaylistManager.getActionPrefix();
        String extra = "com.example.lagunarutolengkapmp3.PlaylistManager.extra.";
        BroadcastRecorder recorder = record(prefix);
        run(Audio451860_PlaylistManager.class, expand());
        // Borrows the three-track playlist that Audio451860's manager just expanded, so there is
        // something to save.
        Audio451891_PlaylistManager.setCurrentPlaylist(Audio451860_PlaylistManager.getCurrentPlaylist());

        // FILENAME goes under Audio451891's own extra prefix, not X.
        run(Audio451891_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, context, Audio451891_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Audio451891_playlist.json"));
        // Cleared so the load must rebuild the playlist from the saved file.
        Audio451891_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451891_PlaylistManager.class, Audio451891_PlaylistManager.createLoadIntent(context, "Audio451891_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), recorder.actions());
        assertEquals(3, Audio451891_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio451891_PlaylistManager.getStatus(context));
        // Once the load has finished, the manager no longer reports itself as loading or
        // expanding.
        assertFalse(Audio451891_PlaylistManager.isLoadingOrExpanding(context));
    }

    /** Audio451897's loader check before reading is the failure check: a good file loads. */
    @Test
    public void audio451897LoadsASavedFile() {
        // This manager exposes its prefix as getPackagePrefix and builds load intents with
        // buildLoadIntent.
        String prefix = Audio451897_PlaylistManager.getPackagePrefix();
        BroadcastRecorder recorder = record(prefix);
        run(Audio451860_PlaylistManager.class, expand());
        Audio451897_PlaylistManager.setCurrentPlaylist(Audio451860_PlaylistManager.getCurrentPlaylist());

        // Unlike Audio451891, this manager takes the shared X extra prefix.
        run(Audio451897_PlaylistManager.class, new Intent(prefix + "action.SAVE", null, context, Audio451897_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Audio451897_playlist.json"));
        Audio451897_PlaylistManager.setCurrentPlaylist(null);
        run(Audio451897_PlaylistManager.class, Audio451897_PlaylistManager.buildLoadIntent(context, "Audio451897_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), recorder.actions());
        // readStatus is this manager's counterpart of getStatus.
        assertEquals(PlaylistStatus.FRESH, Audio451897_PlaylistManager.readStatus(context));
        assertEquals(3, Audio451897_PlaylistManager.getCurrentPlaylist().size());
    }
}
