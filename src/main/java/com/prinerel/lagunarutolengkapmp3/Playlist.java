package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play order (sequential or
 * shuffled).
 * <p>
 * Play order: next and previous walk the list in order, or in the shuffle order when the mode is
 * SHUFFLE; with no current track, next starts at the first track of the play order and previous at
 * the last. Past the last track a manual next wraps round to the first; a track that completed
 * wraps round only with ALL_TRACKS, and with OFF the playlist ends (no current track). With
 * ONE_TRACK a completed track plays again, while a manual next moves on. previous wraps from the
 * first track to the last in every mode.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Where the playlist came from; AUTOMATIC is built from a screen's track arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why next is called: the user asked for it, or the current track finished playing.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * The class name of the screen that owns the playlist; it tells playlists apart.
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String link;
    /**
     * Asset folder holding the playlist's asset tracks, e.g. "Audio451860/playlist_878440_245788_451860".
     */
    public String folder;
    public PlaylistSource source;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The shuffle order (indexes into items); null until shuffled.
     */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The current track's index, or -1 for none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order; see the class comment.
     */
    public void next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < count) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = order[0];
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        currentIndex = (position > 0) ? order[position - 1] : order[count - 1];
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first, so the shuffled play
     * goes on from it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * The same playlist: the same owner, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isSameSource(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same shuffle order as other.
     */
    public boolean hasSameShuffle(Playlist other) {
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * Playlists hold no shared state, so there is nothing to release.
     */
    public static void cleanUp() {
    }

    /**
     * Whether the screen's track arrays name a PLAYLIST track, which only expanding turns into
     * playable tracks.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(element(types, i), files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        if (mode == PlaylistMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static String element(String[] array, int index) {
        return (array != null && index < array.length) ? array[index] : null;
    }

    // ******************************** Building ********************************

    /**
     * Builds a playlist from four parallel arrays: files, titles, descriptions and track types.
     * Screens fill it from their resource arrays; the playlist managers expand a playlist with it,
     * which fetches each PLAYLIST track's list and puts the live streams it names in its place.
     */
    public static class PlaylistExpander {

        public String path;
        public PlaylistSource source;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Becomes the playlist's id.
         */
        public String ownerClass;
        public String title;
        public String description;
        public String category;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.ownerClass = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file. A PLAYLIST track is fetched at once (so not on the main
         * thread); when it cannot be read, build gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String trackTitle = element(titles, i);
                    String trackDescription = element(descriptions, i);
                    AudioItem.TrackType type = AudioItem.TrackType.parse(element(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addListEntries(files[i], trackTitle, trackDescription);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The playlist, or null when a list could not be fetched.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = ownerClass;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.link = link;
            playlist.folder = path;
            playlist.source = source;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Made but not yet adding tracks.
         */
        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an M3U or PLS list: "#EXTINF:length,title" before an address, or FileN= and
         * TitleN= lines. Entries without a title take the list track's title.
         */
        private void addListEntries(String listUri, String listTitle, String listDescription) throws IOException {
            URL base = new URL(listUri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<String[]> entries = new ArrayList<>();
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                boolean pls = false;
                String entryTitle = null;
                String line;
                while ((line = in.readLine()) != null && !cancelled) {
                    line = line.trim();
                    String lower = line.toLowerCase();
                    int equals = line.indexOf('=');
                    if (lower.equals("[playlist]")) {
                        pls = true;
                    } else if (pls) {
                        // FileN=address, TitleN=title; other keys are skipped.
                        boolean isFile = lower.startsWith("file");
                        int start = isFile ? 4 : lower.startsWith("title") ? 5 : -1;
                        String number = (start > 0 && equals > start) ? lower.substring(start, equals) : "";
                        if (!number.isEmpty() && TextUtils.isDigitsOnly(number)) {
                            String[] entry = plsEntries.get(Integer.valueOf(number));
                            if (entry == null) {
                                entry = new String[2];
                                plsEntries.put(Integer.valueOf(number), entry);
                            }
                            entry[isFile ? 0 : 1] = line.substring(equals + 1).trim();
                        }
                    } else if (lower.startsWith("#extinf:") && line.indexOf(',') >= 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(new String[] {line, entryTitle});
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            entries.addAll(plsEntries.values());
            for (String[] entry : entries) {
                if (entry[0] != null) {
                    String uri = new URL(base, entry[0]).toString();
                    String entryTitle = !TextUtils.isEmpty(entry[1]) ? entry[1] : listTitle;
                    items.add(new AudioItem(uri, entryTitle, listDescription, AudioItem.TrackType.LIVE_STREAM));
                }
            }
        }
    }

    // ******************************** Files ********************************

    /**
     * Writes a playlist to an app-private JSON file and reads it back. Setting state to CANCELLED
     * (from any thread) marks a read as cancelled.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long creationTimeMillis;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its creation time. A missing file throws FileNotFoundException;
         * content that is no playlist file makes hasFailed true.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoadState.READING);
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                creationTimeMillis = json.getLong("created");
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist read by open.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            setState(LoadState.READING);
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    String uri = o.getString("uri");
                    AudioItem item = new AudioItem(uri, o.optString("title", null),
                            o.optString("description", null),
                            AudioItem.TrackType.parse(o.optString("type", null), uri));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                result.folder = json.optString("folder", null);
                if (json.has("source")) {
                    result.source = PlaylistSource.valueOf(json.getString("source"));
                }
                result.mode = PlaylistMode.valueOf(json.getString("mode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.setCurrentIndex(json.getInt("currentIndex"));
                setState(LoadState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            setState(LoadState.WRITING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("type", item.trackType.code));
                }
                creationTimeMillis = System.currentTimeMillis();
                JSONObject o = new JSONObject()
                        .put("created", creationTimeMillis)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("author", playlist.author)
                        .put("link", playlist.link)
                        .put("folder", playlist.folder)
                        .put("source", (playlist.source != null) ? playlist.source.name() : null)
                        .put("mode", playlist.mode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        /**
         * A cancellation stays.
         */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }
    }
}
