/*
 * Tests Playlist and its nested builder, loader and navigation under Robolectric. screenPlaylist,
 * which AudioServiceTest also uses, builds Audio451860's three-track asset playlist from its
 * resource arrays through PlaylistExpander. The tests write and reread a playlist with
 * PlaylistLoader. They expand remote M3U and PLS lists served by LocalHttpServer into tracks. They
 * also walk next and previous under each repeat mode and under shuffle, using walk() to record the
 * index after each step.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Built as Audio451860 builds its playlist in onCreate. */
    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio451860/playlist_878440_245788_451860";
        // addTracks returns the expander that build() is then called on; source and owner are set
        // on that returned one.
        Playlist.PlaylistExpander tracks = expander.addTracks(context, R.array.Audio451860_track_files,
                R.array.Audio451860_track_titles, R.array.Audio451860_track_descriptions, R.array.Audio451860_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.ownerClass = "com.prinerel.lagunarutolengkapmp3.Audio451860";
        return tracks.build();
    }

    @Test
    public void builtFromScreenArraysThenSavedAndLoaded() throws Exception {
        assertFalse(Playlist.hasExpandableTracks(context, R.array.Audio451860_track_types, R.array.Audio451860_track_files));
        Playlist playlist = screenPlaylist(context);
        assertEquals(3, playlist.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = playlist.getItem(i);
            // Indexes are 0-based but names 1-based: item 0 is track_1.ogg, titled Track 1.
            assertEquals("track_" + (i + 1) + ".ogg", item.uri);
            assertEquals("Track " + (i + 1), item.title);
            assertTrue(item.isAsset() && !item.trackType.isLiveStream() && !item.isDownloadable());
            // openFd throws if folder/uri names no asset, so this checks that each track's file
            // exists; the descriptor is closed right away.
            context.getAssets().openFd(playlist.folder + "/" + item.uri).close();
        }
        // -1 means no track is current yet.
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // Writes the playlist, with current index 2, to app-private storage.
        new Playlist.PlaylistLoader(playlist).write(context, "Audio451860_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio451860_playlist.json");
        assertFalse(loader.hasFailed());
        // The creation time read back from the file must fall within the last 60000 ms, one
        // minute.
        assertTrue(System.currentTimeMillis() - loader.creationTimeMillis < 60000);
        Playlist loaded = loader.readPlaylist(context);
        // The reread playlist keeps the current index, folder and source as well as its tracks.
        assertTrue(loaded.isSameSource(playlist) && loaded.isSameAs(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);

        try {
            // This test writes no file of this name, so open throws FileNotFoundException.
            new Playlist.PlaylistLoader().open(context, "Audio451878_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0, MODE_PRIVATE, creates an empty file: open succeeds, but the loader records a
        // failure instead of throwing.
        context.openFileOutput("broken.json", 0).close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.open(context, "broken.json");
        assertTrue(broken.hasFailed());
    }

    @Test
    public void expandingFetchesPlaylistTracks() throws Exception {
        // The EXTINF line titles the URL after it; relative/two has neither an EXTINF nor an
        // absolute URL.
        String m3u = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1:9/one\nrelative/two\n";
        // PLS form: one entry, with its File1 URL and Title1.
        String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:9/three\nTitle1=Radio Three\n";
        try (LocalHttpServer server = new LocalHttpServer()
                .serve("/list.m3u", "audio/x-mpegurl", m3u.getBytes("UTF-8"))
                .serve("/list.pls", "audio/x-scpls", pls.getBytes("UTF-8"))) {
            String[] files = {"track_1.ogg", server.url("/list.m3u"), server.url("/list.pls")};
            String[] types = {"asset", "playlist", "playlist"};
            // Built from an id and a title instead of a Context; the arrays below are passed in
            // directly.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Radio");
            Playlist playlist = expander.addTracks(files, new String[] {"Asset", "Lists", "Lists"},
                    new String[] {"", "", ""}, types).build();
            // By the time build() returns, nothing is pending or running.
            assertFalse(expander.isPending() || expander.isRunning());
            // Four tracks: the asset, two entries from the M3U list and one from the PLS list,
            // with each list replaced by its entries.
            assertEquals(4, playlist.size());
            // relative/two becomes server.url("/relative/two"), resolved against the M3U list's
            // own URL.
            assertEquals(Arrays.asList("track_1.ogg", "http://127.0.0.1:9/one", server.url("/relative/two"),
                    "http://127.0.0.1:9/three"), uris(playlist));
            // An entry without its own title takes its row's title, "Lists".
            assertEquals(Arrays.asList("Asset", "Radio One", "Lists", "Radio Three"),
                    Arrays.asList(playlist.getItem(0).title, playlist.getItem(1).title,
                            playlist.getItem(2).title, playlist.getItem(3).title));
            // An entry expanded from a list counts as a live stream with a link.
            assertTrue(playlist.getItem(1).trackType.isLiveStream() && playlist.getItem(1).hasLink());
            assertEquals("id", playlist.id);

            // A list that cannot be fetched fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander("id", "Radio").addTracks(new String[] {server.url("/missing.m3u")},
                    null, null, new String[] {"playlist"}).build());
        }
    }

    /**
     * Reads each track's URI through getUri, in playlist order.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getUri(i));
        return uris;
    }

    /** The indexes next(reason) visits from the current track, count times. */
    private static List<Integer> walk(Playlist playlist, Playlist.AdvanceReason reason, int count) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each step moves the current index; walk records where it landed, or -1 once the
            // playlist has ended.
            playlist.next(reason);
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = screenPlaylist(context);
        Playlist.AdvanceReason completed = Playlist.AdvanceReason.COMPLETED;
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;

        // OFF: the playlist ends after the last track; a manual next wraps round.
        assertEquals(Arrays.asList(0, 1, 2, -1), walk(playlist, completed, 4));
        playlist.setCurrentIndex(2);
        // From the last track, a manual next goes to 0 rather than ending.
        assertEquals(Arrays.asList(0), walk(playlist, manual, 1));
        // previous from 0 wraps back to 2, then steps down to 1.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK: a completed track plays again, a manual next moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From 1, two completions stay on 1.
        assertEquals(Arrays.asList(1, 1), walk(playlist, completed, 2));
        // A manual next still moves from 1 to 2.
        assertEquals(Arrays.asList(2), walk(playlist, manual, 1));

        // ALL_TRACKS: wraps round.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2, the completions go to 0, 1 and 2, then wrap to 0 again.
        assertEquals(Arrays.asList(0, 1, 2, 0), walk(playlist, completed, 4));

        // SHUFFLE: from the current track every other track comes once, then the end (OFF).
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The shuffle order is drawn starting from current index 1.
        playlist.shuffle();
        assertTrue(playlist.hasSameShuffle(playlist));
        List<Integer> order = walk(playlist, completed, 3);
        assertEquals(-1, (int) order.get(2));
        // The first two steps visit 0 and 2 in either order, so they are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(order.subList(0, 2)));
        // previous from the first shuffled track returns to track 1, where the shuffle order
        // began.
        playlist.setCurrentIndex(order.get(0));
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
