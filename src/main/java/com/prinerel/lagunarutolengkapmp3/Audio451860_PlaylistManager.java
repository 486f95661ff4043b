/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts that carry a status name, a file name or a
 * playlist id. A load reads a playlist file, rejects it when it is older than a maximum age, and
 * makes it the shared static current playlist. An expand rebuilds the current playlist with tracks
 * from four string-array resources and can then save it, and a save writes the current playlist to
 * a named file. Every status change is also written to private SharedPreferences, and the static
 * isLoading, isExpanding and isSaving queries read that value from other components. A CANCEL
 * intent is acted on in onStartCommand, ahead of the queue, by flagging and cancelling the active
 * loader and expander.
 */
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

public class Audio451860_PlaylistManager extends IntentService {
    public static final String ACTION_BROADCAST_ERROR = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_EXPANDED = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_LOADED = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_NOT_LOADED = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_SAVED = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_LOAD = "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.LOAD";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by every instance of the service and by callers through the static accessors; it is
     * set after a successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand and read during onHandleIntent, hence volatile; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The active expander and loader are kept in fields so that cancellation from onStartCommand
     * or onDestroy can reach the work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; it supplies the STATUS extra of the
     * broadcasts.
     */
    private volatile PlaylistStatus status;
    
    public Audio451860_PlaylistManager() {
        super("Audio451860_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sends ACTION_BROADCAST_ERROR with the current status name; the file name and playlist id
     * extras are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio451860_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio451860_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        return new Intent(Audio451860_PlaylistManager.ACTION_LOAD, null, context, Audio451860_PlaylistManager.class).putExtra(Audio451860_PlaylistManager.EXTRA_FILENAME, fileName).putExtra(Audio451860_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio451860_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio451860_PlaylistManager.currentPlaylist = playlist;
    }
    
    public static String getActionPrefix() {
        return "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.";
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any component without a service
     * instance; with no stored value it returns UNKNOWN. valueOf needs the stored string to be a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, so callers see an
        // expand as busy in both senses.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the read playlist, or null when the loader reports cancellation or failure, or when
     * the file is stale, missing or unreadable; the last three set STALE, NOT_FOUND or
     * ERROR_LOADING, while cancellation and failure leave the status the caller set.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The clock is read before open, so the age is measured from when this load began.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                return null;
            }
            final long age = currentTimeMillis - this.loader.creationTimeMillis;
            // A max age of 0 or less skips the check, and a negative age, meaning a creation time
            // after now, also counts as stale. Example: with the default limit of 86,400,000 ms, a
            // file created 90,000,000 ms ago has an age above the limit, so the status becomes
            // STALE and null is returned.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.readPlaylist(this);
            // FRESH is set and AudioService is told before the caller stores the playlist as
            // current and broadcasts it.
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            playlist = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            playlist = null;
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }
    
    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise the
     * status goes to SAVING, then either SAVED with ACTION_BROADCAST_SAVED, or ERROR_SAVING with
     * an error broadcast if write throws.
     */
    private void savePlaylist(final Playlist playlist, final String name) {
        if (playlist == null || name == null || "".equals(name)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(name, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a CANCEL that arrives during the write reach this writer
        // through onStartCommand.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, name);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, name);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(name, null);
        }
    }
    
    /**
     * Keeps the field and the stored preference in step; commit writes synchronously, so a
     * getStatus call made after setStatus returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and onHandleIntent
        // in the service lifecycle.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader still reading or writing is marked CANCELLED unless the status is SAVING, so a
        // save under way is left to finish; a pending or running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio451860_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio451860_PlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent passes 0 to disable it.
                final long maxAgeMillis = intent.getLongExtra(Audio451860_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null) {
                    if (!"".equals(fileName)) {
                        final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
                        // Checked before the null test, so a cancelled load reports
                        // CANCELLED_LOADING through the error broadcast rather than through
                        // ACTION_BROADCAST_NOT_LOADED.
                        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(fileName, null);
                            return;
                        }
                        // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        if (loadedPlaylist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio451860_PlaylistManager.ACTION_BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio451860_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(Audio451860_PlaylistManager.EXTRA_FILENAME, fileName);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                        if (loadedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio451860_PlaylistManager.ACTION_BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // already gets the new playlist.
                            Audio451860_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(Audio451860_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcast.putExtra(Audio451860_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                        return;
                    }
                }
                // Reached only for a null or empty file name.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio451860_PlaylistManager.currentPlaylist;
                // Expansion copies id, title, author, description, link and folder from an
                // existing playlist; without one it fails with ERROR_EXPANDING and no id.
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(Audio451860_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio451860_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio451860_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio451860_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audio451860_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty. A missing name
                    // still passes this test: with fileName null and the flag true,
                    // "".equals(null) is false, so saveAfterExpanding is true and savePlaylist
                    // later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio451860_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = currentPlaylist.title;
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.link = currentPlaylist.link;
                                this.expander.path = currentPlaylist.folder;
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types, and build then produces the new
                                // playlist.
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // On success the status goes to EXPANDED, AudioService is told, and the
                    // expanded playlist replaces the current one before ACTION_BROADCAST_EXPANDED
                    // is sent; only then does the optional save run, so receivers see EXPANDED
                    // before any SAVING.
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio451860_PlaylistManager.ACTION_BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio451860_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio451860_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(Audio451860_PlaylistManager.EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio451860_PlaylistManager.currentPlaylist, fileName);
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is acted on here because onHandleIntent takes intents one at a time and would see
        // this one only after the current job ended; setting the flags here reaches the job while
        // it runs. The intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        if (intent != null && "com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
