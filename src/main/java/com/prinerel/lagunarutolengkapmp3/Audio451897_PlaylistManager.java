package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks like
 * loading, expanding and saving a playlist. All tasks are queued and processed sequentially by the background thread, but can be
 * cancelled via an Intent.
 */
public class Audio451897_PlaylistManager extends IntentService {
    // Basic and auxiliary actions
    private static final String PACKAGE_PREFIX = "com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    // Broadcast (status) messages
    static final String BASE_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.";
    static final String BROADCAST_ACTION_ERROR = BASE_BROADCAST_ACTION + "ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BASE_BROADCAST_ACTION + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BASE_BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BASE_BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BASE_BROADCAST_ACTION + "PLAYLIST_SAVED";
    // Extra keys
    private static final String EXTRA_PREFIX = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.";
    static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // SharedPreferences keys
    private static final String PREFS_NAME = "com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager";
    private static final String PREF_LAST_STATUS_KEY = "STATUS";
    // Class members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the life of this instance, so every later LOAD or EXPAND it
     * handles takes its cancelled path. A new instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is static so the playlist outlives the service instance. The service stops once its
     * queue is empty, and a later EXPAND or SAVE on a new instance still finds the playlist here.
     */
    private static Playlist currentPlaylist; // holder for the currently loaded or expanded Playlist

    /**
     * Creates an IntentService. Invoked by the Android OS when it instantiates the service on first use.
     */
    public Audio451897_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio451897_PlaylistManager");
    }

    /**
     * Static methods, and methods used both inside and outside.
     */

    /**
     * Builds an Intent for a LOAD_PLAYLIST operation.
     *
     * @param context  the application context.
     * @param filename the name of the file to load.
     * @return the Intent, preconfigured with the supplied values and a "maximum age" of 0 ms (no limit).
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio451897_PlaylistManager.class);
        i.putExtra(EXTRA_PARAM_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the play list from a file with the specified name.
     *
     * @param filename      the name of the file to load.
     * @param maxAgeMillisecs maximum age of the file; older files are not loaded (0 or less for no limit).
     * @return the loaded playlist, or null if cancelled, too old or not loadable.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
        // Attempt to load the playlist from the supplied filename; may be null if it's not available or invalid
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            Playlist playlist = null;
            try {
                // Taken before open() so that the time spent loading does not count toward the
                // file's age.
                long currentTimestamp = System.currentTimeMillis();
                playlistIo.open(this, filename);
                // break out if the operation got cancelled immediately
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    // playlist has not been assigned yet, so this always returns null, and the
                    // caller decides how to report it.
                    return playlist;
                }
                // don't use the file if it's too old
                long fileAgeMillis = currentTimestamp - playlistIo.creationTimeMillis;
                // The age counts from the timestamp taken before loading. A negative age counts as
                // stale too. For example, with a limit of 86400000 ms, an age of 90000000 ms is
                // stale, and with a limit of 0 nothing is stale.
                if (maxAgeMillisecs > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistIo.readPlaylist(this); // de-serialize the playlist
                setStatus(PlaylistStatus.FRESH);
                // make the loaded playlist available to the audio service
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                loadingStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loadingStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch block. The status records whether the file was missing or
            // could not be read.
            setStatus(loadingStatus);
            return playlist;
        } else {
            return null;
        }
    }

    /**
     * Reads and returns the status from storage, rather than from instance memory.
     *
     * @param context the context for storage access.
     * @return the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        // readStatus and setStatus must use the same name and key.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_LAST_STATUS_KEY)) {
            // The stored string must match an enum constant name, or valueOf throws
            // IllegalArgumentException. Renaming a PlaylistStatus constant makes older stored
            // values unreadable.
            readStatus = PlaylistStatus.valueOf(settings.getString(PREF_LAST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Returns the prefix used for the actions and broadcasts of this service.
     *
     * @return the prefix.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns the current playlist.
     *
     * @return the playlist, or null if none is held.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current (initialised) playlist held in memory as the active Playlist.
     *
     * @param playlist the initialised Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the current playlist status is EXPANDING.
     *
     * @param context the application context.
     * @return true if the status is EXPANDING, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These read from storage rather than from the instance, so they work without a reference
        // to the running service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist status is either LOADING or EXPANDING
     *
     * @param context the application context.
     * @return true if the status is either LOADING or EXPANDING, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist status is either SAVING or EXPANDING
     *
     * @param context the application context.
     * @return true if the status is either SAVING or EXPANDING, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tries to save a playlist to a file.
     *
     * @param playlist the initialized Playlist to save (may be null).
     * @param filename the name for the file in storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_PARAM_FILENAME, filename);
                // sends the Intent locally to other components of the app
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the new playlist status in instance memory and device storage.
     *
     * @param newStatus the new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_LAST_STATUS_KEY, newStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns. It runs only on the worker thread, so the
                // disk write blocks nothing else.
                editor.commit();
            }
        }
    }

    /**
     * Sends an Intent to other components of the app with status and other details.
     *
     * @param filename the file name for LOAD/SAVE operations, null otherwise.
     * @param playlistId       the playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status set most recently, so every caller sets the error status before
        // calling this.
        i.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent locally to other components of the app
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Overrides & callbacks
     */

    /**
     * Runs during initialisation: this is the first place where the Context exists so it can be used for other set-up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is set whenever a
        // handler uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service is destroyed; cancels running operations.
     */
    @Override
    public void onDestroy() {
        // saving operations are not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())) {
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes an Intent that causes the service to fire up (see onStartCommand()).
     *
     * @param intent arrives with details of the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) { // load a playlist from disk file
            // Written first so that isLoadingOrExpanding in other components reports the load
            // while the request is being validated.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // The 24-hour default applies only when the extra is absent.
            // buildLoadIntent always supplies 0, which means no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // must supply a filename to succeed
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Loading
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // return early if the operation got cancelled, either via the instance var, the loader or the expander instance
            if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // This overrides whatever status loadPlaylist set, even after a successful read.
                // The loaded playlist is then discarded and never becomes currentPlaylist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Success - broadcast the playlist if received
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load keeps the previous
                    // playlist.
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PARAM_FILENAME, filename);
                    i.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
                    // sends the Intent locally to other components of the app
                    broadcastManager.sendBroadcast(i);
                }
            } else { // or failure
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_PARAM_STATUS, status.name());
                i.putExtra(EXTRA_PARAM_FILENAME, filename);
                // sends the Intent locally to other components of the app
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) { // expand a playlist to the files on disk
            setStatus(PlaylistStatus.EXPANDING);
            // a Playlist must exist that needs expanding
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;
            // resource ids of the string arrays to expand
            final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
            final String newFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // An empty filename disables saving. A null filename with the flag set still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
            // Expand
            Playlist expandedPlaylist = null;
            if (cancelled) { // the operation got cancelled via the instance var
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.category = playlistToExpand.category;
                        playlistExpander.link = playlistToExpand.link;
                        playlistExpander.path = playlistToExpand.folder;
                        // Does the actual expanding and returns a fully initialised Playlist reference
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // return early if the expander instance got cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Success - broadcast the expanded playlist
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // make the updated playlist available to the audio service
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the held playlist means a following SAVE writes the expanded
                    // version.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                    // sends the Intent locally to other components of the app
                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    // Saving runs after the EXPANDED broadcast, so the stored status then moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, newFilename);
                }
            } else { // severe error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) { // save the current playlist to a disk file
            // The status is set before any check, so a SAVE with no current playlist still passes
            // through SAVING before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // a Playlist must exist that can be saved to a file
            final Playlist playlistToSave = currentPlaylist;
            // must supply a file name
            final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) { // cancel the current operation
            // this is handled in onStartCommand()
        }
    }

    /**
     * Receives each start request before it is queued for onHandleIntent(); handles cancel requests directly.
     *
     * @param intent  arrives with details of the operation to perform.
     * @param flags   passed on to the superclass.
     * @param startId passed on to the superclass.
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread before
            // queueing. It can therefore interrupt a load or expansion that is running on the
            // worker thread.
            if (ACTION_CANCEL.equals(action)) { // cancel the current operation
                cancelled = true; // will be checked before/after asynchronous operations
                // cancel the playlistIo
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // cancel the expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also drops intents still waiting in the queue, so work
                // queued after the cancelled one is not handled.
                stopSelf();
            }
        }
        // The cancel intent is passed on as well, so it is queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()
}
