/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, handling one
 * queued intent at a time in onHandleIntent. Each step records its progress through setStatus,
 * which keeps the status in memory and also in SharedPreferences, so the static readStatus and is*
 * helpers can query it without a service instance. Outcomes go out as local broadcasts, and the
 * static currentPlaylist carries the playlist from a load to later expand and save requests. A
 * cancel request is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks once loading or expanding ends.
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
 * A class for loading, expanding, and saving playlists.
 * Uses intents to specify the desired operations:
 * <ul>
 * <li>{@link #ACTION_LOAD} -- load a playlist</li>
 * <li>{@link #ACTION_EXPAND} -- expand an audio playlist</li>
 * <li>{@link #ACTION_SAVE} -- save the loaded playlist to disk</li>
 * </ul>
 * Results of operations done by this manager are broadcast to the calling context to inform
 * it of changes in the state of a playlist.
 */
public class Audio451878_PlaylistManager extends IntentService {

    /**
     * Prefix shared by all extras; unlike the actions it has no "Audio451878." part.
     */
    private static final String EXTRA_PREFIX =
            "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.";

    /**
     * The action when a playlist should be loaded.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    /**
     * The extra for when a playlist should be loaded from a file.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * The extra for when a playlist should expire and be considered stale after a
     * certain amount of time after it was saved.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The action when a playlist should be expanded.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * The extra for when a playlist should be expanded. When expanding a playlist,
     * the resource IDs of the tracks being inserted must be specified.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Resource ID of a string array with each inserted track's type; onHandleIntent reads it with
     * a default of 0 and resolves it through Resources.getStringArray.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Resource ID of the string array of track titles, read and resolved the same way as the track
     * types.
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Resource ID of the string array of track descriptions, passed to addTracks alongside the
     * files, titles and types arrays.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * The extra when requesting that a playlist should be saved to file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The action when a playlist currently loaded should be saved to a file.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Handled in onStartCommand, where it sets the cancel flags and stops the service;
     * onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    /**
     * The action broadcast when a playlist has been loaded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The action broadcast when a playlist could not be loaded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The action broadcast when a playlist has been saved. Will be delivered with
     * an {@link #EXTRA_FILENAME} which indicates the name of the file to which the
     * playlist was saved.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent after a successful expansion, carrying the expanded playlist's EXTRA_PLAYLIST_ID.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for any failure or cancellation; carries EXTRA_STATUS and, when known, the filename and
     * playlist ID.
     */
    private static final String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Names the SharedPreferences file and forms every action prefix. Being a compile-time
     * constant, it is inlined, so the action constants declared above it that call
     * getActionPrefix() already get its value.
     */
    private static final String THIS = "com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager";
    /**
     * Preference key under which setStatus stores status.name().
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Static, so it outlives one service instance: a successful load or expand sets it, and later
     * expand and save intents read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value; broadcastError and onDestroy read it, the latter on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio451878_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio451878_PlaylistManager");
    }

    /**
     * Creates an Intent to load given filename via the {@link Audio451878_PlaylistManager}.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit intent aimed at this service with ACTION_LOAD and no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio451878_PlaylistManager.class);

        intent.putExtra(Audio451878_PlaylistManager.EXTRA_FILENAME, filename);

        // Set the max age to zero, i.e. don't check, just load
        // the playlist right away.

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file and, unless the loader was cancelled or failed, reads it after an optional
     * age check. It returns null when the playlist is stale, the open was cancelled or failed, or
     * an IOException occurs. Every path except cancel or failure sets a status, and onHandleIntent
     * uses that status to build its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        PlaylistStatus errorStatus = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Sampled before open, so the age is counted from the moment loading began.
                long nowMillis = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // If the caller specified a max age in milliseconds,
                    // then check the time at which the playlist was created
                    // against the current time; if it is older than the max
                    // age, return a stale result immediately.

                    long playlistCreationTimeMillis = loader.creationTimeMillis;

                    // Example: now 10,000 and creation 4,000 give an age of 6,000; with a max age
                    // of 5,000 the playlist counts as stale.
                    long playlistAgeMillis = (nowMillis - playlistCreationTimeMillis);

                    // A max age of 0, as createLoadIntent sets, skips the check. A negative age,
                    // meaning a creation time in the future, counts as stale just like an age over
                    // the limit.
                    if (maxAgeMillis > 0 &&
                            (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);

                        return null;

                    } else {

                        result = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }

                }
            } catch (FileNotFoundException e) {

                // The result stays null, so onHandleIntent broadcasts NOT_LOADED with status
                // NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {

                e.printStackTrace();

                errorStatus = PlaylistStatus.ERROR_LOADING;

            }

            if (errorStatus != null) {

                setStatus(errorStatus);
            }
        }

        // If the loader was cancelled or failed without an exception, no status is set here and
        // the status stays LOADING.
        return result;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(THIS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {

            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Every action string is THIS followed by a dot and a suffix such as "action.LOAD".
     */
    public static String getActionPrefix() {
        return THIS + '.';
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a successful write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                // Construct an intent to broadcast the result:
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

                // Skips the error handling below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call right after this one sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(THIS, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        // Construct an intent to broadcast the result:
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These helpers read only the persisted status, so their answers reflect the last setStatus
     * call from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Must happen before any intent is handled, since all results go out through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // While saving, the loader is not marked cancelled, so a write already under way is not
        // interrupted.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null
                    && (loader.isReading() || loader.isWriting())) {

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Only pending or running expansions are cancelled; one that has finished is left alone.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread. Each action sets its starting status before doing any work,
        // so the status helpers report progress while it runs.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the default is 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms);
                // createLoadIntent overrides it with 0.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked only after loadPlaylist returns, and a cancel set in
                // onStartCommand takes precedence over any result.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                } else {

                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {

                            Intent broadcast = new Intent();
                            // Construct an intent to broadcast the result:
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load that was not
                            // cancelled.
                            currentPlaylist = loadedPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {

                        // Construct an intent to broadcast the result:
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whichever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a cancelled or failed open.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from an earlier load; with none loaded it ends
                // in ERROR_EXPANDING.
                Playlist toExpand = currentPlaylist;

                if (toExpand != null) {

                    // Kept so that error broadcasts can still name the original playlist.
                    String unexpandedPlaylistId = toExpand.id;

                    Playlist expandedPlaylist = null;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null, which passes the empty-string test, so the flag
                    // can still be true; savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, toExpand.id);
                        return;

                    } else if (toExpand != null) {
                        final Resources r = getResources();

                        if (r != null) {

                            // The new playlist keeps the original ID and title, and the metadata
                            // below is copied across.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

                            if (expander != null) {
                                final String[] filenames =
                                        r.getStringArray(filesResId);

                                final String[] titles =
                                        r.getStringArray(titlesResId);

                                final String[] descriptions =
                                        r.getStringArray(descriptionsResId);

                                final String[] trackTypes =
                                        r.getStringArray(trackTypesResId);

                                expander.description =
                                        toExpand.description;
                                expander.category =
                                        toExpand.category;
                                expander.author =
                                        toExpand.author;
                                expander.link =
                                        toExpand.link;
                                expander.path =
                                        toExpand.folder;

                                // The four arrays are matched up and given to addTracks; build
                                // returns the new playlist.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation during the build wins over a result.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, unexpandedPlaylistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcast = new Intent();
                            // Construct an intent to broadcast the result:
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs in this same intent after the EXPANDED broadcast, so the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {

                    // Reached when no playlist is loaded; the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expand left; a null here leads to ERROR_SAVING.
                Playlist toSave = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(toSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach work that is
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    // Sets the loader's state field directly to CANCELLED, which the loader's
                    // isCancelled reports.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any active loader or
                // expander.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed to IntentService for queueing.
        return super.onStartCommand(intent, flags, startId);
    }

}
