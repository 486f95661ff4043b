/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a file into the static
 * shared playlist, an EXPAND builds a new playlist from that shared one plus string-array
 * resources named in the intent and may then save it, and a SAVE writes the shared playlist to a
 * file. Each step's status is kept in a field and also persisted to private shared preferences, so
 * the static helpers can read it through a ContextWrapper without a service instance. A CANCEL
 * intent is acted on in onStartCommand by flagging the running loader or expander.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service-based mechanism for loading, expanding and saving a
 * playlist. The result is broadcast when completed.
 *
 * @see #createLoadIntent(Context, String)
 *
 */
public class Audio451841_PlaylistManager extends IntentService {

    
	/**
	 * The name passed to super is the name IntentService gives its worker thread.
	 */
	public Audio451841_PlaylistManager() {
        super("Audio451841_PlaylistManager");
    }

    /**
     * In-memory copy of the last status set by setStatus; broadcasts read it, so setStatus must
     * run before any broadcast that reports it. Volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker between steps of LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; EXPAND and SAVE read it, so a LOAD, an EXPAND
     * or setSharedPlaylist has to have filled it first.
     */
    private static Playlist sharedPlaylist;

    /**
     * Assigned in onCreate; every broadcast goes through it, so sends happen only after onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    


    /**
     * Builds an explicit LOAD intent for this service carrying the filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( //
                "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.LOAD",
                null, context, Audio451841_PlaylistManager.class);
        intent.putExtra(
                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since that check requires
        // maxAgeMillis > 0.
        intent.putExtra(
                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on staleness, a missing file, an I/O error, or a
     * cancelled or failed open. A null result leaves the cause in status, except when the loader
     * was cancelled or failed after open, where status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;

        if (loader != null) {
            try {
                // verify that we should do this
                // - check local file last updated time
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // NOP
                } else {
                    // diff it with the desired max age
                    long age = now - loader.creationTimeMillis;

                    // Example with the default one-day limit of 86,400,000 ms: a file created two
                    // days ago has age 172,800,000, which exceeds the limit, so the result is
                    // STALE and null. A negative age, a creation time later than now, is also
                    // treated as stale.
                    if (maxAgeMillis > 0L //
                            && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    // if that passed, load it
                    playlist = loader.readPlaylist(this);
                    // FRESH is stored before AudioService is told of the playlist, so a status
                    // query made from that callback already sees the load as done.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first to be reached.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Status is written once after both catch blocks, only when one of them fired.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns the last known state of this service.
     *
     * @param context
     *            the Context to use to find the shared preferences with
     *            this status.
     * @return the last known state
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when the preferences hold no STATUS entry. The stored string is passed
        // to valueOf, so it must be a PlaylistStatus name; setStatus writes name(), so its own
        // values read back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns the preferences file name used here, followed by a dot.
     */
    public static String getPreferencesPrefix() {
        return "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Validates input first and reports ERROR_SAVING for a null playlist or a null or empty
     * filename. On success it stores SAVED and broadcasts PLAYLIST_SAVED with the filename; on
     * IOException it stores ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null //
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // SAVING is stored before the write starts, so onDestroy does not cancel the loader while
        // it writes.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // write it to disk
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i
                    .setAction("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i
                    .putExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME",
                            filename);
            broadcastManager.sendBroadcast(i);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name under STATUS. commit() writes synchronously, so a
     * following getStatus call from any component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failing status first; the
     * filename and playlist ID extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i
                .setAction("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            i.putExtra(
                    "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            i
                    .putExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the last playlist loaded or expanded, or null.
     *
     * @return the playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns true if this PlaylistManager is currently expanding.
     *
     * @param context
     *            the Context to use for the shared preferences.
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio451841_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this PlaylistManager is currently loading or
     * expanding.
     *
     * @param context
     *            the Context to use for the shared preferences.
     *
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING //
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this PlaylistManager is currently saving or
     * expanding.
     *
     * @param context
     *            the Context to use for the shared preferences.
     *
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here rather than in the constructor because the service Context is usable only
        // once the service is created.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Cancels an active read or write unless a save is in progress, and cancels a pending or
     * running expansion, before the service shuts down.
     */
    @Override
    public void onDestroy() {
        // don't interrupt a save on destroy
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the intent action. A CANCEL that reaches this
     * method does nothing, because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.LOAD" //
                .equals(action)) {
            // LOADING is stored before the filename is validated, so an invalid request moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent
                    .getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME");
            // When the intent has no max-age extra the limit is one day, 1000 × 60 × 60 × 24 =
            // 86,400,000 ms; createLoadIntent always sets 0 instead.
            long maxAge = intent
                    .getLongExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            1000L * 60L * 60L * 24L); // 1 day

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // if loading was cancelled while loading
            if (cancelled || (loader != null && loader.isCancelled()) //
                    || (expander != null && expander.isCancelled())) {
                // A cancel from onStartCommand can arrive while loadPlaylist runs, so the flags
                // are checked after it returns and override any result.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i //
                            .setAction("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so receivers
                    // that call getSharedPlaylist get the new one.
                    sharedPlaylist = playlist;
                    i.putExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME",
                            filename);
                    i.putExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // The STATUS extra lets receivers tell the cause apart, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                Intent i = new Intent();
                i //
                        .setAction("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(
                        "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS",
                        status.name());
                i.putExtra(
                        "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if ("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.EXPAND" //
                .equals(action)) {
            // Expansion starts from the shared playlist; when it is null nothing is built and the
            // request ends in ERROR_EXPANDING with a null playlist ID.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio451841_PlaylistManager.getSharedPlaylist();
            String playlistId = null;
            Playlist newPlaylist = null;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (playlist != null) {
                playlistId = playlist.id;

                // Each array resource ID defaults to 0 when the intent lacks that extra.
                int filesResId = intent
                        .getIntExtra(
                                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILES_RES_ID",
                                0);
                int titlesResId = intent
                        .getIntExtra(
                                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int descriptionsResId = intent
                        .getIntExtra(
                                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesResId = intent
                        .getIntExtra(
                                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                filename = intent
                        .getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME");
                // Saving only happens when the extra asks for it and the filename is not the empty
                // string. A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra(
                                "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // The new playlist takes its ID and title from the constructor and its
                            // author, link, description, category and folder from the current
                            // playlist; only the tracks come from the resource arrays.
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.path = playlist.folder;
                            newPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // The expander may be cancelled from the main thread while addTracks or build
                // runs, so the check follows them.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService hears of the expansion before the broadcast goes out and before any
                // save.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i //
                            .setAction("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = newPlaylist;
                    i.putExtra(
                            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Saving happens after the EXPANDED broadcast, so receivers first see EXPANDED and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.SAVE" //
                .equals(action)) {
            // Status moves to SAVING here and savePlaylist sets it again unless the input is
            // invalid.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio451841_PlaylistManager.getSharedPlaylist();
            String filename = intent
                    .getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        } else if ( //
        "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.CANCEL" //
                .equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy with an earlier intent. It sets the shared flag, cancels the current loader
     * and expander, and stops the service; the intent is still passed on to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ( //
            "com.prinerel.lagunarutolengkapmp3.Audio451841.PlaylistManager.action.CANCEL" //
                    .equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any remaining active
                // work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
}
