/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so the static helpers can read
 * progress from any ContextWrapper without a service instance. A load stores its result in the
 * static currentPlaylist. An expand builds a new playlist from that playlist plus string-array
 * resources and can then save it, and a save writes currentPlaylist to a file. Expand and save
 * therefore need an earlier successful load or a setCurrentPlaylist call, while cancel intents are
 * acted on in onStartCommand on the main thread.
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

public class Audio451891_PlaylistManager extends IntentService {
	
	/**
	 * The SharedPreferences file name and every broadcast action are derived from this prefix, so
	 * changing it also changes where status is stored and which actions receivers must listen for.
	 */
	private static final String ACTION_PREFIX =
			"com.example.lagunarutolengkapmp3.Audio451891.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Extra keys use their own prefix, so intents built outside this class must use these
	 * constants rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = 
			"com.example.lagunarutolengkapmp3.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
	
	/**
	 * Dropping the last character turns the prefix ending in "PlaylistManager." into a file name
	 * ending in "PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);  // remove end "."
	private static final String SHARED_PREFERENCE_STATUS_KEY = "STATUS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing shown resets it, so every later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	public Audio451891_PlaylistManager() {
		super("Audio451891_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio451891_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the one-day default in
		// onHandleIntent applies only to load intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Load a playlist file.  If the playlist file is older than the given
	 * maximum age, nothing is loaded and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before opening the file, so the age is measured from when the
				// load started.
				long lastLoadCheckDate = System.currentTimeMillis();
				this.playlistLoader.open(this, filename);
				
				// open can report cancel or failure without throwing. Playlist then stays null and
				// the status stays LOADING as set by the caller. Age example: with maxAge
				// 86,400,000 and a file created 90,000,000 ms before the load, elapsed exceeds
				// max, so the status is STALE and null is returned; a creation time in the future
				// also gives STALE.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// The playlist file exists
					long lastLoadElapsedTimeMillisecs = lastLoadCheckDate - this.playlistLoader.creationTimeMillis;
					// A file older than maxAgeMillisecs counts as stale
					if (maxAgeMillisecs > 0 && 
							(lastLoadElapsedTimeMillisecs < 0 || 
							 lastLoadElapsedTimeMillisecs > maxAgeMillisecs)) {
						// Too old, thus no playlist loaded/returned
						setStatus(PlaylistStatus.STALE);
					} else {
						// At this point, we know we have a file, and it isn't too old
						playlist = this.playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent checks for
						// cancellation or sends any broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fe) {
				// This catch must stay above the IOException one because FileNotFoundException is
				// a subclass; it gives the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the stored status of the underlying playlist service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS_KEY)) {
			// valueOf throws on a name that is not an enum constant, but setStatus only ever
			// stores status.name().
			status = PlaylistStatus.valueOf(
							sharedPreferences.getString(SHARED_PREFERENCE_STATUS_KEY, 
									                    PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Callers can provide the playlist for expand or save without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast carries the filename when it is not null, so receivers can tell
		// which save failed.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set here as well as in the ACTION_SAVE branch, so save-after-expand also
			// moves out of EXPANDED before writing.
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) { 
				try {
					this.playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					this.localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is on disk before any broadcast that
	 * follows, and the static readers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCE_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast takes the current status field, so each caller runs setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME,  filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determine if service is in expanding state
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This method determines if a playlist loading and/or expanding
	 * operation is in progress
	 * @param context
	 * @return boolean value indicating whether a loading or expanding
	 * 	operation is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This method determines if a playlist saving and/or expanding
	 * operation is in progress
	 * @param context
	 * @return boolean value indicating whether a saving or expanding
	 * 	operation is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so intents can only be handled once onCreate has
		// run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING &&
			this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
			// Reached only when the status is not SAVING, so a write that belongs to a save is
			// left to finish; this is the same state onStartCommand sets on cancel.
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the intent
 				// has no max-age extra.
 				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); 							// maximum age is one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The check runs after loading, so a cancel that arrives mid-load still wins.
					// currentPlaylist is left unchanged even though AudioService may already have
					// been told of a loaded playlist.
					if (this.cancelled || 
							(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The broadcast status can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
					// open reported cancel or failure without throwing.
					if (playlist == null) {
						// The playlist could not be loaded, or it is too old (status STALE)
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent serviceBroadcastIntent = new Intent();
							serviceBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							serviceBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							serviceBroadcastIntent.putExtra(EXTRA_FILENAME,  filename);
							serviceBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
							localBroadcastManager.sendBroadcast(serviceBroadcastIntent);						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;   
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Resources resources = null;
					Playlist newPlaylist = null;
					
					// All four IDs must name string-array resources. A missing extra gives 0, and
					// getStringArray then throws Resources.NotFoundException, which is not caught
					// here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this test, so with the save flag set, savePlaylist
					// rejects it with ERROR_SAVING after a successful expand.
					boolean saveAfterExpanding = "".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							resources = this.getResources();
							if (resources != null) {
								// The expander copies id, title and metadata from the current
								// playlist; only the track arrays come from resources.
								this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.playlistExpander != null) {		
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titleResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									this.playlistExpander.description = playlist.description;
									this.playlistExpander.category = playlist.category;
									this.playlistExpander.author = playlist.author;
									this.playlistExpander.repeatMode = playlist.repeatMode;
									this.playlistExpander.path = playlist.folder;
									
									// addTracks takes filenames, titles, descriptions, trackTypes in
									// that order, which is not the order of the extras.
									newPlaylist = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				
					// The volatile field is read once into a local, so the null test and the
					// cancel test see the same expander.
					final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						// newPlaylist stays null only when getResources returned null, which leads
						// to ERROR_EXPANDING.
						if (newPlaylist != null) {   // Expanding completed successfully
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent serviceBroadcastIntent = new Intent();
								serviceBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								serviceBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist before the
								// broadcast and before the optional save.
								currentPlaylist = newPlaylist;
								serviceBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								localBroadcastManager.sendBroadcast(serviceBroadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist makes savePlaylist switch this to ERROR_SAVING and
				// broadcast an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The intent still goes to super, and onHandleIntent then
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Perform cancellation
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// stopSelf with no start ID asks the whole service to stop, so intents still queued
			// behind the current one may never be handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
