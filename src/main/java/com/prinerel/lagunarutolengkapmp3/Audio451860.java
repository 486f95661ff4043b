/*
 * Shows one fixed playlist of audio tracks as a scrolling list with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound audio service. The playlist is
 * either built straight from resource arrays, or, when its tracks need expanding, requested from
 * the playlist manager service, which answers with local broadcasts that replace the playlist and
 * hand it to the player. Player state reaches the screen through receivers and a service binding
 * that onStart sets up and onStop removes. Shuffle and repeat modes live in shared preferences and
 * are copied into both this playlist and the service's playlist. Context menu actions cover
 * sharing, downloads, cache cleanup, track info dialogs and setting a track as ringtone,
 * notification or alarm sound after permission checks.
 */
package com.prinerel.lagunarutolengkapmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is also the item-click
 * and context-menu listener that updateAdapter hands to PlaylistAdapter.
 */
public class Audio451860 extends AndromoActivity implements View.OnClickListener,
                                                          PlaylistAdapter.ItemClickListener,
                                                          PlaylistAdapter.ContextMenuListener
{
    // ******************************** Constants *********************************

    private static final String EVENT_CATEGORY = "Audio";

    private static boolean enabled = true;

    /**
     * Per-playlist cache index name; when the cache service connects, its entries are merged into
     * the shared cache file it is given.
     */
    private static final String CACHE_FILENAME = "Audio451860_cache.dat";
    /**
     * File name sent with every load, save and expand request to the playlist manager, and inside
     * the pending load intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILE = "Audio451860_playlist.json";
    /**
     * Preference file that holds the shuffle and repeat modes; each key stores an enum constant's
     * name, which getPlaylistMode and getRepeatMode turn back with valueOf.
     */
    private static final String AUDIO_PREFS_NAME = "com.prinerel.lagunarutolengkapmp3.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Dialog ids for showDialog. The progress dialog appears first while metadata is fetched;
     * showTrackInfo then removes it and shows the info dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Codes 1 to 3 do double duty: they are the runtime permission request codes and also select
     * the sound type in requestSetSound and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult; it has to
     * stay apart from the codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    // ******************************* Member data ********************************

    private static AndromoActivity.MaterialHelper materialHelper = new AndromoActivity.MaterialHelper();

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share text uses it to
     * look up the app name.
     */
    int themeColor = -1;

    /**
     * Set only when onToolbarSwatchReady receives a real color, which is then also painted behind
     * the music controls.
     */
    private int toolbarColor;

    /**
     * Together with itemIndex, this holds a sound-setting request while permission dialogs or the
     * settings screen are open; -1 in both means nothing is pending, and every path that ends a
     * request puts both back to -1.
     */
    private int requestCode = -1;
    /**
     * Track position taken from the context menu item id; it is read again when the permission
     * result arrives.
     */
    private int itemIndex = -1;

    /**
     * Mirrors the text of the title label. It is compared with the no_track string to decide
     * whether a broadcast may overwrite it, and it survives rotation through the saved instance
     * state.
     */
    private String statusText;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheApi audioCacheApi;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache check does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept and reused by showToast, so quick taps on shuffle or repeat replace the message text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors start out the same; applyControlColors replaces them from the toolbar theme in
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // ******************************* Service data *******************************

    private AudioService audioService;
    /**
     * Non-null exactly while registered; onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or a disconnect. playTrack binds again when this
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; onStart checks it with serviceBound so
     * a bind that is still connecting is not started twice.
     */
    private boolean bindPending = false;

    /**
     * Set and cleared by cacheConnection. While audioCacheService is null, cache actions go to
     * AudioCacheService as intents instead of direct calls.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches consulted when the context menu is built and when its choices are handled;
     * a disabled switch makes its menu group fall through to the final return.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is forced into the toolbar; when false onCreateOptionsMenu
     * removes it from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Flipped on each blink tick. Because it starts false, the first tick hides the time label.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; metadata
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once both the playlist and the service are ready.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent; -1 means none. It takes priority over autoPlayFirst
     * and is reset after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and the OK and cancel handlers clear it.
     */
    boolean showingInfo;
    /**
     * True when the track resources contain entries that need expanding. It decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item whose action view serves as the progress indicator; null when the menu
     * has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Root of the inflated track info layout; onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View infoView;

    // Track information shown in the info dialog
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description area. It is saved with the instance state and restored
     * after the info dialog lays out.
     */
    int infoScrollY;

    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, so a rotation during the
     * fetch reopens the progress dialog and fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    MetadataTask metadataTask;

    /**
     * URI that isNewTrack refuses to fetch stream metadata for. It is declared volatile so a read
     * on any thread sees the latest write, and it is kept across rotation.
     */
    volatile String lastBadUri;

    // ****************************** Static methods *******************************

    private static String getEventName()
    {
        // "Audio" lowercased gives the string "audio_event".
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    // ******************************** Inner classes *******************************

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast from the audio service. Broadcasts
         * about a playlist other than this one are dropped before any UI changes.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to changes for this activity's playlist
            if (!isCurrentPlaylist()) return;

            // A state change carries the player state's enum name. It must be a valid constant,
            // because valueOf throws for a null or unknown name.
            if ("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.STATE");
                intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Playing: refresh the seek bar, times and title, switch to the pause button
                    // and end any pause blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing: the old track's position would be wrong for the new one, so the
                    // seek bar and time label go back to zero until playback starts.
                    case Preparing:
                        // Make sure the currently playing track is correctly labeled
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused: the play button comes back and the current time label blinks to show
                    // the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    // The seek bar is looked up again here because onStop drops the cached
                    // reference and a broadcast can arrive before updatePlaybackUi runs.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title unless it shows the no-track placeholder, so the
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;

                    default:
                }

                // Make sure the list is up-to-date
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the per-track play state indicator
                // follows the service.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes in milliseconds and is used as the seek bar progress, which
                // matches the duration set as the bar's maximum in updatePlaybackUi.
                if (seekBar != null)
                {
                    int msecs = intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormat.format(msecs));
                }
            }
            else if ("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track placeholder. Non-empty text is blanked when the
                // service is stopped and a real title is showing, so a stopped player does not go
                // on naming a track.
                String text = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setStatusText(text);
            }
            else if ("com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title line; the player state is left to the
                // state broadcasts.
                String errorMessage = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignored
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both results are received
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ignored
            }
            else if ("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR".equals(action))
            {
                // Ignored
            }
        }
    }

    /**
     * Handles the playlist manager's results. Its loaded and expanded branches replace this
     * activity's playlist and decide whether the audio service gets the new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it must compare against
                // the old playlist. The service is updated only if it has no playlist or already
                // holds this one, so a service playing another list keeps it.
                boolean update = audioService != null && (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));

                // Remember play state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Apply the new playlist
                Playlist newPlaylist = Audio451860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    // applyPlaylist runs after the field is assigned, so inside it the field and
                    // the argument are the same playlist.
                    applyPlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Playlist was loaded, so now save it to file
                    savePlaylistToFile();

                    // This repeats the hand-over that applyPlaylist may have skipped, so the
                    // service gets the new list whenever it was empty or held this list before.
                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    // When the service is paused on this list, blinking starts again because
                    // updatePlaybackUi does not start it.
                    if (audioService != null && isCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When there is no saved playlist, the list is expanded from the resource arrays;
                // expandPlaylist also starts the progress indicator.
                expandPlaylist();
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded branch, except nothing is saved here, because the
                // expand request already asked the manager to save afterwards, and the progress
                // indicator is stopped.
                boolean update = audioService != null && (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));

                // Remember play state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Apply the new playlist
                Playlist newPlaylist = Audio451860_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (update)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Indicate that we're done
                stopProgress();
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignored
            }
            else if ("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Used for loading, saving and expanding errors
                String stateName = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus name. Only an expanding error ends the
                // progress indicator, since only expanding starts one.
                if (stateName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the action progress indicator
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // *********************** Handle checking the cached files *******************

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it on a worker thread without locking.
         */
        Audio451860 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground tells whether any cache entry changed. The rows are
            // redrawn only then, and only if the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        /**
         * Brings each track's cache entry in line with the files on disk and with what the player
         * is doing. It returns true when any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] parms)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Both network settings are read once up front. Cache files count as available
                // only while the cache is usable, so an unusable cache clears every downloaded
                // flag.
                boolean cacheUsable = NetworkUtils.isCacheUsable();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

                // With the audio service attached, playing states are tracked as well as files;
                // the branch without it only checks files.
                if (owner.audioService != null)
                {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // If the service plays a different playlist, the comparison item is
                    // AudioItem.empty(). isCurrentItem is only acted on together with
                    // isCurrentPlaylist, so no live state is written in that case.
                    AudioItem currentItem = (isCurrentPlaylist) ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameItem(currentItem);

                        // If we have a cache item for this URI, then
                        // check that it's got a valid state
                        if (owner.audioCacheService.hasCacheEntry(audioUri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                            // Flag set but file gone, for example after external storage was
                            // removed: the flag is cleared so the row stops showing the track as
                            // downloaded.
                            if (cacheItem.downloaded)
                            {
                                // Selected for caching, so check if the
                                // cache file is available
                                boolean cacheAvailable = cacheUsable && owner.isCachedFile(cacheItem.fileName);

                                // If it's not, then clear the flag
                                if (!cacheAvailable)
                                {
                                    owner.audioCacheService.setItemDownloaded(audioUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                // Not selected for caching, but there's a cached
                                // file, so check if the cache file is available
                                boolean cacheAvailable = cacheUsable && owner.isCachedFile(cacheItem.fileName);

                                // If it is, then restore the selected flag
                                if (cacheAvailable)
                                {
                                    owner.audioCacheService.setItemDownloaded(audioUri, true);
                                }
                                else
                                {
                                    // If it's not, then mark it as not downloaded
                                    owner.audioCacheService.setItemState(audioUri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }

                            // If we have a queued download and downloads should be automatic,
                            // queue it up
                            CacheItem.State state = cacheItem.state;
                            // Queued downloads are only started when auto-download is on, and live
                            // streams or non-downloadable items are never queued.
                            if (autoDownload && state == CacheItem.State.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                {
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }

                            /*
                             * If the current stream isn't active, clean up the
                             * relevant cache item.
                             */
                            else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                owner.audioCacheService.setItemState(audioUri, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the cache item for the active audio item
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.State newState;
                            if (owner.audioService.isPlaying())
                            {
                                newState = (owner.audioService.isStreaming()) ?
                                    CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                            }
                            else
                            {
                                if (!owner.audioService.isPaused()) continue;
                                newState = CacheItem.State.PAUSED;
                            }

                            owner.audioCacheService.setItemState(audioUri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Audio service not running, so only check the cached files
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String audioUri = audioItem.uri;

                        // If we have a cache item for this URI, then
                        // check that it's got a valid state
                        if (owner.audioCacheService.hasCacheEntry(audioUri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.downloaded)
                            {
                                // Selected for caching, so check if the
                                // cache file is available
                                boolean cacheAvailable = cacheUsable && owner.isCachedFile(cacheItem.fileName);

                                // If it's not, then clear the flag
                                if (cacheAvailable)
                                {
                                    continue;
                                }
                                else
                                {
                                    owner.audioCacheService.setItemDownloaded(audioUri, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                // Not selected for caching, but there's a cached
                                // file, so check if the cache file is available
                                boolean cacheAvailable = cacheUsable && owner.isCachedFile(cacheItem.fileName);

                                // If it is, then restore the selected flag
                                if (cacheAvailable)
                                {
                                    owner.audioCacheService.setItemDownloaded(audioUri, true);
                                }
                                else
                                {
                                    // If it's not, then mark it as not downloaded
                                    owner.audioCacheService.setItemState(audioUri, CacheItem.State.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The result is boxed because AsyncTask hands back an Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, to the activity preferences, along
     * with the playlist's player state and current track. updateAdapter scrolls back to that row.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Get the current position from the scroll view
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            // Save the current position
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before returning, so the value is already stored when onPause
                    // finishes.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service is attached and holds a playlist that isSameAs this one. It gates
     * the seek bar, the play and pause buttons and all broadcast handling.
     */
    private boolean isCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M, modifying system settings needs no runtime grant, so the check passes
     * without asking.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A device whose phone type is NONE cannot ring for calls, so the ringtone option is hidden. A
     * missing telephony manager is treated as a phone.
     */
    private boolean hasTelephony()
    {
        // Check the telephony service status
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio451860_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ************************** Playlist adapter listener methods *********************

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION (-1), is ignored instead of
        // being treated as a track.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the track position, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
     * entry only on a device that can take calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id. Items whose id is -1 carry no track position and go to the
     * superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int eventId = item.getItemId();
        if (eventId == -1) return super.onContextItemSelected(item);

        int eventGroup = item.getGroupId();
        switch (eventGroup)
        {
            // Setting a sound needs two grants in turn: system write-settings first, through the
            // settings screen, then storage permission inside requestSetSound.
            case 1:
                // Set ringtone
                if (ringtoneEnabled)
                {
                    // If we don't have write settings permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST_CODE, eventId);
                        return true;
                    }

                    requestSetSound(SET_RINGTONE_PERMISSION_REQUEST_CODE, eventId);
                    return true;
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled)
                {
                    // If we don't have write settings permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, eventId);
                        return true;
                    }

                    requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, eventId);
                    return true;
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled)
                {
                    // If we don't have write settings permission, request it
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(SET_ALARM_PERMISSION_REQUEST_CODE, eventId);
                        return true;
                    }

                    requestSetSound(SET_ALARM_PERMISSION_REQUEST_CODE, eventId);
                    return true;
                }
                break;

            // Shares a plain-text description of the chosen track through the system share sheet;
            // a missing playlist or item only shows a toast.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(eventId);
                        if (audioItem != null)
                        {
                            String text = getNowPlayingText(audioItem);
                            // If the description is empty, the share text falls back to the
                            // listening-to message with the app name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual metadata fetch for pendingItem.
            case 6:
                // Get track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(eventId);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            // Download, then play. A PLAY intent for this track is wrapped in a PendingIntent and
            // given to the cache, so playback starts only once the file is downloaded.
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(eventId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // because PendingIntent matching ignores extras and with flags 0 an
                        // existing match is reused.
                        final int requestId = RequestIdGenerator.next();
                        final Playlist p = playlist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.PLAY",
                                                                 null,
                                                                 this,
                                                                 AudioService.class);
                        playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", eventId);
                        playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                        if (p != null) playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio451860_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TITLE", title);
                        // The load intent lets the audio service ask the playlist manager for this
                        // playlist from its file when it starts from the download.
                        Intent loadIntent = Audio451860_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);

                        // Without a PendingIntent the download would have nothing to start
                        // afterwards, so the action stops with a toast.
                        if (playIntentPending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a live cache service reference the call is direct; otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent with
                        // autoplay set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false, true, playIntentPending);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT", playIntentPending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Background download only: with the service it is just queued, and the intent
            // fallback sets autoplay to false.
            case 12:
                // Download in background only
                if (playlist != null)
                {
                    audioItem = playlist.getItem(eventId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the live cache service reference; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(eventId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the chosen track, as a row tap does.
            case 14:
            case 15:
                playTrack(eventId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Acts only when the chosen row is the current track of the playlist the service is
            // playing. The resume position and auto-resume are reset before the pause request is
            // sent.
            case 16:
                // Pause playing track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(eventId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop playing track
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(eventId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // If the row is the service's current track, playback seeks to 0 and the cached
            // progress is reset; for any other row only the cached progress is reset, which needs
            // the cache service.
            case 18:
                // Restart current track
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(eventId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(eventId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(eventId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the cached file, either directly or through a DELETE intent when no cache
            // service reference is held.
            case 19:
                // Delete cache file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(eventId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                            deleteIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any handled group that breaks out of the switch, including actions turned off by their
        // switch, still reports the item as consumed.
        return true;
    }

    // ************************* Menu event handlers **************************

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle and repeat mode indicators
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode. Any mode other than
        // SEQUENTIAL checks the on entry.
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuId = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave handled false, so after changing the mode they also pass the
        // item to the superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            // This action always ends with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists; otherwise the
                // superclass gets the item.
                handled = playlist != null;
                if (handled) setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            // Example: the service has prepared "Song" and its item has a link, so the text is the
            // listening-to message for "Song", a space and the item's URI. Without a prepared
            // service, the playlist's current item supplies the text.
            case R.id.share:
                handled = true;
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the app name fills the listening-to message, so the
                // share intent never carries empty text.
                if (text.length() == 0) text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            // The list position is saved before the list is rebuilt so updateAdapter can scroll
            // back to it.
            case R.id.refresh:
                // Do the refresh
                handled = true;
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Stop goes to the service as an intent action, whichever playlist it is playing.
            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
        }

        // Items this switch leaves unhandled are passed to the superclass, which decides the
        // return value.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    // ************************* Lifecycle event handlers **********************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the grant was given and a request is pending, it
        // continues with the storage check; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS)
        {
            if (canWriteSettings())
            {
                // Permission granted
                if (this.requestCode != -1 && itemIndex != -1)
                    requestSetSound(this.requestCode, itemIndex);
            }
            else
            {
                this.requestCode = -1;
                itemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code both names the permission request and selects the sound type.
        // itemIndex still holds the track chosen before the dialog appeared.
        boolean success;
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial.
                success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (success)
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (success)
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_PERMISSION_REQUEST_CODE:
                success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (success)
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, granted or not, so a later result cannot reuse an old
        // track.
        this.requestCode = -1;
        itemIndex = -1;
    }

    /**
     * Records the pending request, then makes sure storage can be written. With permission already
     * granted it sets the sound at once; otherwise it asks and lets onRequestPermissionsResult
     * finish the job.
     */
    private void requestSetSound(int requestCode, int index)
    {
        this.requestCode = requestCode;
        itemIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission)
        {
            // A rationale is shown first when Android reports the permission was denied before;
            // retrying reuses the stored request code so the result maps to the right sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry
                                ActivityCompat.requestPermissions(Audio451860.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio451860.this.requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                Audio451860.this.requestCode = -1;
                                itemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio451860.this.requestCode = -1;
                        itemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            return;
        }

        // Permission is already held, so the request code maps straight to a RingtoneManager type;
        // an unknown code does nothing and only clears the pending state below.
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_PERMISSION_REQUEST_CODE:
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.requestCode = -1;
        itemIndex = -1;
    }

    /**
     * Runs a chain of guards, each of which shows a toast and returns: no mounted storage, no
     * playlist, an invalid index, a live stream, or a ringtone on a device without telephony. The
     * work itself is done by SetRingtoneService.
     */
    private void setSoundFromItem(int index, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to copy, so it can never become a sound.
        if (item.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's asset folder and the RingtoneManager type travel as extras; the
        // service reports back with broadcasts that SetRingtoneReceiver receives.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Alarm is tested first, ringtone
     * and notification come from the switch, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    @Override
    public void onClick(View view)
    {
        // Handle button clicks
        if (view == null) return;

        int id = view.getId();
        // Play gives this playlist to the service, even if it holds another, and starts at the
        // playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play)
        {
            // Start playback at the current track of the playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, the service moves back itself; otherwise only the
            // local current index moves and the rows are redrawn, with no playback.
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // The MANUAL reason is passed so the playlist can tell a user step from an
                // automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes and toasts the new state.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Get the current repeat mode and transition to the
            // next one in the loop
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast for the new mode.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // ************************** Progress timer **********************************

    private Runnable progressRunnable = new Runnable()
    {
        // Posted on the seek bar so it runs on the UI thread. It reschedules itself every 1000 ms
        // only while the service is playing, so the updates stop after a pause or stop.
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the player cannot report one; the label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // *************************** Restoring last state ***************************

    private void applyPlaylist(Playlist newPlaylist)
    {
        // Gives the service a new playlist while keeping the track it is on and its player state.
        // An old playlist that is the same list under another source keeps its current track, and
        // an unrelated playlist stops the hand-over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.cleanUp();
                // Both receiver paths assign the field before calling this, so the comparison here
                // is against the incoming playlist.
                if (!oldPlaylist.isSameSource(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist)) return;

                    // Carry over the setting of the current track
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // Example: the old list's index 3 no longer matches the service's current
                    // item, so that item is looked up in the new list, first as an item and then
                    // by URI; a valid index found is made current.
                    if (trackIndex == -1 || !AudioItem.same(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        trackIndex = (item != null) ? newPlaylist.indexOf(item) : -1;
                        if (trackIndex == -1 && item != null) trackIndex = newPlaylist.indexOf(item.uri);
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service's live state is copied even when the sources match, so the rows show
                // the real playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Stores the text and updates the title label, looking the view up when the cached reference
     * is null; playTrack and onStop clear that reference.
     */
    private void setStatusText(String message)
    {
        statusText = message;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(message);
    }

    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(message);
    }

    private void setTotalTimeText(String message)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(message);
    }

    /**
     * Empty messages are ignored. The single toast is reused, so the newest text replaces the old
     * one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each tick toggles the time label between visible and invisible. It is started when the
     * service is paused on this playlist.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Change visibility of the time label
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the blinking and forces the label visible so it is not left hidden halfway. Nothing
     * happens before the label has been looked up.
     */
    void stopBlinking()
    {
        // Turn off blinking if it's on
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isActive)
    {
        // Show the pause button only if this playlist is playing,
        // otherwise show the play button
        isActive = isActive && isCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility((isActive) ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility((isActive) ? View.VISIBLE : View.GONE);
    }

    /**
     * The seek bar is looked up fresh each time because onStop drops the reference. The state
     * shown depends on whether the service is playing this playlist.
     */
    void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Only a prepared player knows the duration, which becomes the seek bar's maximum.
                // The title is replaced only when it is missing or shows the no-track placeholder.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    String position = "0:00";
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        position = TimeFormat.format(currentTime);
                    }
                    else
                        seekBar.setProgress(0);

                    setCurrentTimeText(position);

                    position = "0:00";
                    // The duration sets the total time label; -1 leaves it at 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        position = TimeFormat.format(totalTime);
                    }

                    setTotalTimeText(position);

                    // Starts the once-a-second progress updates when playback is already running,
                    // for example after returning to the screen.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // A user drag seeks only while the service plays this playlist, but the time label
                // always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not the current playlist: the seek bar is disabled and every label is reset to
                // the idle placeholder values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // ************************ Playlist ****************************************

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager to load the playlist file. maxAgeMillis goes with the request;
        // onCreate and onRestart pass 86400000, one day (24 × 60 × 60 × 1000 ms), and onCreate
        // passes 0 when track info is being restored.
        Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio451860_PlaylistManager.class);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio451860_PlaylistManager.class);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is published to the manager's shared state before the service starts,
        // because the manager saves whatever is current at that point.
        Audio451860_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist built with this activity's path, modes and owner class, then has
     * the manager fill it from the resource arrays, save it, and broadcast PLAYLIST_EXPANDED or an
     * error.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio451860_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio451860/playlist_878440_245788_451860";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio451860_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio451860_track_files);
        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio451860_track_titles);
        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio451860_track_descriptions);
        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio451860_track_types);
        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // This makes the manager save after expanding, which is why the expanded branch of the
        // receiver saves nothing itself.
        expandIntent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Indicate that we're loading
        startProgress();
    }

    // ************************** Display the playlist entries ****************************

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the saved scroll row and may start automatic playback.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) return;

        // Display the items in the playlist
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, item-click listener and context-menu listener for
            // the adapter rows.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio451860));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the previous position in the scrolling view
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Start automatic playback if requested
        if (playlist != null && audioService != null)
        {
            // Example: with the service stopped, the requested track plays; with the service
            // paused on this same list, it is left alone. The request is used up either way.
            if (autoPlayTrack >= 0)
            {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returns without clearing autoPlayFirst, so onServiceConnected can still start
                // track 0 once the service is bound.
                if (!autoPlayFirst) return;

                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    // ********************* Dialog management **************************

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog keeps its inflated view in infoView for onPrepareDialog; OK and cancel
        // both clear showingInfo so a rotation does not bring it back.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one. When no task is running, cancelling only closes
                // it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = pd;
                break;
            }
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Filled on every showing. Each section's heading, divider and text are shown together
        // when its value is non-empty and hidden together otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingInfo && infoView != null)
            {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title falls back to the no-title string instead of
                    // leaving the line blank.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ?
                                      infoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog lays out; the saved
                        // infoScrollY brings back the reading position after a rotation.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            // The metadata fetch starts here and not when the menu item is chosen, so a progress
            // dialog restored after rotation fetches again for the saved pendingItem.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get Shoutcast data, but only for a URI that differs from
                // lastBadUri. Otherwise empty info is shown at once.
                if (item.trackType.isLiveStream())
                {
                    // Get Shoutcast metadata
                    if (isNewTrack(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask.Callback shoutcastCallback = new MetadataTask.Callback()
                        {
                            @Override
                            public void onTrackData(TrackData trackData)
                            {
                                showTrackInfo(item, trackData);
                            }
                        };
                        // The stream metadata task returns its data through the callback, which
                        // showTrackInfo moves onto the main thread.
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(shoutcastCallback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackData.empty());
                    return;
                }

                // Get ID3 metadata
                pendingItem = item;
                MetadataTask.Callback id3Callback = new MetadataTask.Callback()
                {
                    @Override
                    public void onTrackData(TrackData trackData)
                    {
                        showTrackInfo(item, trackData);
                    }
                };

                // Assets are read from the playlist's folder. Example: folder "a" and uri "t.mp3"
                // give "a/t.mp3"; with an empty folder the path is just "t.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(id3Callback);
                    metadataTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws for a missing asset; the catch then clears the fetch state
                        // and shows the dialog with empty data instead of leaving the progress
                        // dialog open.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackData.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is fetched over the network by its URI.
                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(id3Callback);
                metadataTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as after a cancel, the progress dialog is removed on the next
            // main-thread pass.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    // ************************ Modifying the playlist *****************************

    private void playTrack(int position)
    {
        // Sets the current index, then takes the item from the adapter. Playback needs both the
        // item and the service; without the service only the index changes.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Start the service to play the selected track
            Intent startStreamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startStreamIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", position);
            startService(startStreamIntent);

            // Invalidate old item info
            titleView = null;

            // Binding here makes onServiceConnected refresh the UI and run auto-play. Once bound,
            // the UI is refreshed at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(startStreamIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Service already bound, so reset the UI
            updatePlaybackUi();
        }
    }

    // ************************ Permissions helpers *****************************

    private void requestWriteSettings(int requestCode, int index)
    {
        // Records the pending request and asks before leaving the app. OK opens the system
        // write-settings screen for this package; cancel or dismiss drops the request.
        this.requestCode = requestCode;
        itemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the system settings panel
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.prinerel.lagunarutolengkapmp3"));
                        // The result arrives in onActivityResult with
                        // REQUEST_WRITE_SETTINGS_PERMISSIONS, and canWriteSettings is checked
                        // again there.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        Audio451860.this.requestCode = -1;
                        itemIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio451860.this.requestCode = -1;
                itemIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ***************************** Loading ************************************************

    void startProgress()
    {
        // Request the progress indicator
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows the progress indicator; if the menu
            // is not built yet, the request is kept for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Menu item not ready yet, so request the indicator when
            // onCreateOptionsMenu is called
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the menu exists and drops any deferred request, so a later menu
     * build does not show it again.
     */
    private void stopProgress()
    {
        // Release the progress indicator
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // *************************** Service-related members ************************************

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service reference for later use
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkController != null) blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist with the resume
                // position and auto-resume reset.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // Service hasn't been initialized, so supply it with our
                    // playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // Use the service's playlist
                    playlist = svcPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // Display the items in the playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                // Check if automatic playback was requested. As in updateAdapter, a service that
                // plays, or is paused on this playlist, is left as it is.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(svcPlaylist));
                // Same rule as in updateAdapter. A requested track wins over autoPlayFirst, and
                // both requests are used up here whether or not playback starts.
                if (autoPlayTrack >= 0)
                {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (idle) playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get the service reference for later use
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping the API reference on disconnect means nothing is called through it while
            // the service is gone.
            audioCacheApi = null;
        }
    };

    // ********************************* Activity Lifecycle *******************************

    @Override
    protected void onStart()
    {
        // Binds to the service, registers the three receivers and refreshes the UI. onStop undoes
        // each of these steps, so the order of the two must stay paired.
        super.onStart();

        // Load audio player preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we aren't already
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent startStreamIntent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.START", null, this,
                                                  AudioService.class);
            startStreamIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
            bindService(startStreamIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register to receive changes from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR");
            // Only the default category is added, which broadcasts from the services match when
            // they carry no category of their own.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtoneService events
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for Audio451860_PlaylistManager events
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    // *********************** Music service / audio cache control ****************************

    private boolean isNewTrack(String infoUrl)
    {
        // True for any non-null URI other than lastBadUri; a null URI is never treated as new.
        return infoUrl != null && !infoUrl.equals(lastBadUri);
    }

    /**
     * A cache file counts as present only with a cache service, a non-empty name, and a file at
     * the path the service reports.
     */
    final boolean isCachedFile(String audioUri)
    {
        return audioCacheService != null && audioUri != null && audioUri.length() > 0 &&
               new File(audioCacheService.getCachePath(audioUri)).exists();
    }

    // *************************** Display track information ********************************

    void showTrackInfo(final AudioItem item, final TrackData trackData)
    {
        // Called from metadata callbacks that may run on a worker thread, so the dialog work is
        // posted to the main thread. The fetch state is cleared first so a new request can start.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Update the track info
                    setTrackInfo(item, trackData);

                    // Show the dialog
                    infoScrollY = 0;

                    showingInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackData trackData)
    {
        // The shared empty TrackData is compared by identity and handled like null: the title
        // comes from the item and no server section is shown.
        if (trackData == null || trackData == TrackData.empty())
        {
            // Default to using the item name
            infoTitle = audioItem.title;
            infoShoutcast = "";
        }
        else
        {
            // Example: a stream named "Radio" whose stream title is "Song" shows as "Radio", a
            // blank line, then "Song".
            String crlf = System.getProperty("line.separator");
            infoTitle = (trackData.getStreamTitle().length() > 0) ? audioItem.title +
                                    crlf + crlf + trackData.getStreamTitle() :
                                    audioItem.title;

            // A non-zero serverStatus shows as online. The listener counts and bitrate follow on
            // separate lines. Only a live stream has them; a file's data holds its tags.
            infoShoutcast = !audioItem.trackType.isLiveStream() ? "" : getString(trackData.serverStatus != 0 ? R.string.metadata_status_online :
                                                                   R.string.metadata_status_offline) +
                                       crlf +
                                       getString(R.string.metadata_current_listeners,
                                                 trackData.currentListeners,
                                                 trackData.uniqueListeners) +
                                       crlf +
                                       getString(R.string.metadata_peak_listeners,
                                                 trackData.peakListeners) +
                                       crlf +
                                       getString(R.string.metadata_max_listeners,
                                                 trackData.maxListeners) +
                                       crlf +
                                       getString(R.string.metadata_bitrate,
                                                 trackData.bitrate);
        }

        // Album, artist and year come from a file's tags; a live stream has none, so those
        // sections of the dialog stay hidden.
        infoAlbum = (trackData != null) ? trackData.album : "";
        infoArtist = (trackData != null) ? trackData.artist : "";
        infoYear = (trackData != null) ? trackData.year : "";
        // The description always comes from the playlist item, never from the fetched data.
        infoDescription = audioItem.description;
    }

    // ******************************** Shuffle and repeat ******************************************

    private Playlist.PlaylistMode getPlaylistMode()
    {
        // The stored name is read with SEQUENTIAL as the default; the playlist, then the service,
        // is used only when there are no preferences at all.
        SharedPreferences prefs = getAppPrefs();
        Playlist.PlaylistMode mode = (prefs != null) ?
            Playlist.PlaylistMode.valueOf(
                prefs.getString(PLAYLIST_MODE_PREF, Playlist.PlaylistMode.SEQUENTIAL.name())) :
            null;

        if (mode == null)
            mode = (playlist != null) ? playlist.mode :
                   (audioService != null) ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup as the shuffle mode, with OFF as the default and fallback.
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
            Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null)
            mode = (playlist != null) ? playlist.repeatMode :
                   (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;

        return mode;
    }

    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        Drawable icon;
        // ONE_TRACK gets its own icon. ALL_TRACKS and OFF share an icon and differ only in color;
        // the color filter applied after the switch sets the final tint.
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            int color;
            switch (mode)
            {
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImageView.setImageDrawable(icon);
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(icon);
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
            }

            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the service, the local playlist and the indicator, then stored, so
     * the next getRepeatMode and onPrepareOptionsMenu see it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Update the audio service, playlist, and UI
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save the updated mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_PREF, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        // SHUFFLE only recolors the button, while SEQUENTIAL also resets the icon before dimming
        // it.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled on every change to SHUFFLE. The service's playlist is
     * reshuffled only when hasSameShuffle reports a different order, so both lists stay in one
     * order.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText)
    {
        // Update the audio service, playlist, and UI
        if (playlist != null)
        {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!audioPlaylist.hasSameShuffle(playlist)) audioPlaylist.shuffle();
                }
                else
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the updated mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE_PREF, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers receivers, which always runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451860_activity_title);

        // Get audio-specific views
        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            audioControlsStub.setInflatedId(View.NO_ID);

            View audioControlsView = audioControlsStub.inflate();
            if (audioControlsView == null)
                audioControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Initialize the audio playlist UI
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) themeColor = AppTheme.getThemeColor(this);

        // Restore the saved state, if any
        boolean gettingInfo;
        // Brings back the dialog and status state saved in onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null)
        {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = gettingInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which also counts as getting info.
            if (pendingItem != null) gettingInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // A launching intent can name a track to play, and one marked as coming from a
            // notification turns off auto-play of the first track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from a notification may start track 0
        // automatically.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // Read the data
        if (!Audio451860_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio451860_track_types,
                    R.array.Audio451860_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // With a track info dialog showing or being fetched, the max age is 0 instead of
                // one day.
                loadPlaylist(!showingInfo && !gettingInfo ? 86400000L : 0L);
            }
            else
            {
                // Create the playlist from the resource entries
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio451860/playlist_878440_245788_451860";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio451860_track_files,
                        R.array.Audio451860_track_titles,
                        R.array.Audio451860_track_descriptions,
                        R.array.Audio451860_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.mode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();

                // A non-expandable playlist is built here at once, so no manager round trip is
                // needed.
                playlist = tracks.build();

                // Display the items in the playlist
                updateAdapter();
            }
        }
        else
        {
            // A fresh start recomputes the expandable flags; if the manager is expanding, the
            // progress indicator is requested to match.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio451860_track_types,
                        R.array.Audio451860_track_files);
            }
            if (Audio451860_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Set audio mode so we handle the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyControlColors take the active color from the toolbar theme.
        applyControlColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is pinned to the toolbar when enabled. The refresh action stays only
        // when needed, and a progress request made earlier is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            // Enable the share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Show the refresh action only when the playlist can be refreshed
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // The metadata fetch is cancelled and the service reference dropped so nothing reaches
        // this activity after it is destroyed.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause means the list row is kept even if the process is ended while in
        // the background.
        super.onPause();

        // Save the current list position
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist, cancels the cache check, unbinds, unregisters all
        // receivers and drops cached views. It is the counterpart to onStart.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio451860_PlaylistManager.isSaving(this)) savePlaylistToFile();

        // Cancel any pending cache synchronization tasks
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone whether it completed, still waits for its connection or was left by
        // a disconnected service. bindPending is cleared so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after restart, because the cached references would otherwise
        // outlive this stop.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, a manager status of EXPANDED expands again and SAVED reloads
        // the file with the one-day max age.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio451860_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The keys written here are the same ones onCreate reads back.
        super.onSaveInstanceState(bundle);

        // Save transient UI state
        if (pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", showingInfo);
        // The scroll position is taken only while the info dialog is showing; otherwise the last
        // stored value is kept.
        if (showingInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newThemeColor)
    {
        // -1 means no toolbar color, leaving the controls background as it is. The theme color is
        // always passed on to applyControlColors.
        if (newToolbarColor != -1)
        {
            toolbarColor = newToolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyControlColors(newThemeColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
     * title the URI is used. A linked item gets its URI appended, and the result goes into the
     * listening-to message.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() <= 0)
                text = (audioItem.uri == null || audioItem.uri.length() <= 0) ?
                    "" : audioItem.uri;
            else
            {
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += audioItem.album;
                        if (hasArtist)
                        {
                            title += ", " + audioItem.artist;
                            if (hasYear) title += ", " + audioItem.year;
                        }
                        else if (hasYear) title += ", " + audioItem.year;
                    }
                    else if (hasArtist)
                    {
                        title += audioItem.artist;
                        if (hasYear) title += ", " + audioItem.year;
                    }
                    else if (hasYear) title += audioItem.year;
                    title += ")";
                }

                text = (audioItem.hasLink()) ? ((title.length() > 0) ? title + " " : title) +
                   audioItem.uri :
                   title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * -1 takes the active color from the toolbar theme's text color; if there is no toolbar theme,
     * the current activeColor is kept. The inactive color is then derived from the theme.
     */
    private void applyControlColors(int newActiveColor)
    {
        if (newActiveColor == -1)
        {
            // Use the text color of the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                newActiveColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                activeColor = newActiveColor;
            }
        }
        else
        {
            activeColor = newActiveColor;
        }

        // The inactive color starts equal to the active one and is only dimmed when a toolbar
        // theme resolves.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        // Play, pause, previous, next, title and the time labels get the active color, while
        // shuffle and repeat start in the inactive color until their indicators update.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeColor);
    }
}
