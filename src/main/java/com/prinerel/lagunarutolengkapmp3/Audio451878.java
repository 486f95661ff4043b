/*
 * Runs a playlist screen for bundled and remote audio. It builds or loads a Playlist, shows it in
 * a RecyclerView, and mirrors a bound AudioService in a control bar with play, pause, previous,
 * next, shuffle, repeat, a seek bar, times and a title line. Commands go to the service as
 * startService intents; state comes back through local broadcasts to AudioServiceReceiver and
 * through direct reads in updateControls. Expandable playlists are loaded, expanded and saved by
 * Audio451878_PlaylistManager, which passes the list through its static current playlist and
 * reports by broadcast to PlaylistManagerReceiver. Binding and receivers live from onStart to
 * onStop, and shuffle and repeat choices persist in shared preferences and are reapplied to every
 * list that arrives.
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

public class Audio451878  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the fixed key
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.MaterialHelper materialHelper = new AndromoActivity.MaterialHelper();
    /**
     * The three receiver fields are created and registered in onStart only while null, and
     * unregistered and set back to null in onStop. Each start therefore registers exactly one of
     * each, and a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio451878.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it without a null check, so it must exist
     * before the first start.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache pass keeps running once the screen is hidden.
     */
    private Audio451878.CacheUpdateTask cacheTask;
    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a color other than -1; it paints
     * the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Several methods call getAdapter on this view without a null check, so onCreate must set it
     * before any of them can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It may be a different object from the one the service holds;
     * isSameAs decides whether they count as the same list, and onServiceConnected and the
     * playlist receiver replace this reference when a newer or shared copy appears.
     */
    private Playlist playlist;
    /**
     * Looked up again on every updateControls call and cleared in onStop; progressRunnable and the
     * receivers skip their seek bar updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * These view fields are filled lazily by their setters. playTrack and onStop set
     * trackTitleView back to null, which updateControls takes as a sign that the title must be
     * refreshed from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kept only when onCreateOptionsMenu decides a refresh action is needed. startRefresh expands
     * its action view to show progress; while it is null the request is remembered in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    private AudioCacheApi audioCacheApi;
    /**
     * -1 means no source chosen yet; onCreate fills it from AppTheme's default before the share
     * text can use it.
     */
    int sourceId = -1;
    /**
     * Sound type of a pending permission flow: 1 ringtone, 2 notification, 3 alarm, the same
     * values the context menu uses as group ids. -1 means nothing is pending, and every end of a
     * flow resets it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission result, or -1 when none is waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text given to setTrackTitle, stored even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be overwritten or blanked.
     */
    private String statusText;
    /**
     * Created once in showToast and reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * Tint for buttons, title and times; applyToolbarTheme replaces this start value from the
     * toolbar theme or the swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off; applyToolbarTheme derives it from
     * activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True while the track info dialog should be visible. It is saved in the instance state, and
     * the dialog's OK and cancel handlers clear it so a closed dialog is not brought back after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled again in each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the open dialog,
     * and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them before opening the dialog,
     * and they are saved and restored with the instance state so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Set before dialog 3 opens and cleared when the fetch
     * ends or is cancelled; a non-null value after recreation makes onCreate load the playlist
     * with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; each callback clears it when it finishes.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewUri. It is volatile because metadata tasks may touch it from another
     * thread.
     */
    volatile String lastBadUri;
    /**
     * Set by startRefresh when no refresh menu item exists yet, so onCreateOptionsMenu can start
     * the progress once the item is created; stopRefresh clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources contain entries the playlist manager has to expand. Only then
     * is the playlist loaded, saved and refreshed through the manager; otherwise onCreate builds
     * it directly.
     */
    private boolean playlistExpandable;
    /**
     * serviceBinding marks a bindService call made by this screen and stays true after the
     * connection comes up, while serviceBound marks a live connection. onStart binds only when
     * both are false and onStop unbinds when either is true, so every bind is paired with one
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries the item context menu and the options menu show; the
     * context item handler checks them again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * metadata callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Start track 0 once both the service and the playlist are ready. Set only on a fresh launch
     * that did not come from the notification, and cleared after the first attempt so it fires at
     * most once.
     */
    private boolean autoStartFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent extra AutoPlayTrack, or -1. It wins over autoStartFirst
     * and is cleared after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the player connection comes up and cleared in onDestroy. Because binding is
     * asynchronous, almost every use checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Download and delete actions in the context menu fall back to
     * startService intents on AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Reacts to the player binding. On connect it stores the service, refreshes the controls,
     * resumes the pause blink, reconciles the screen's list with the service's, and then runs any
     * pending auto-start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio451878.this.audioService = (AudioService)binder.service.get();
            Audio451878.this.serviceBound = true;
            Audio451878.this.updateControls();
            // A service already paused on this list gets the blinking time at once, so a pause
            // that began before this screen connected looks the same as one that happens while it
            // is visible.
            if(Audio451878.this.audioService != null && Audio451878.this.isPlayingThisPlaylist() && Audio451878.this.audioService.getState() == AudioService.PlayerState.Paused && Audio451878.this.blinkController != null) {
                Audio451878.this.blinkController.start();
            }

            if(Audio451878.this.playlist != null && Audio451878.this.audioService != null) {
                Playlist playlist = Audio451878.this.audioService.getPlaylist();
                // A non-empty service list that counts as the same replaces the screen's object,
                // so both share one current index and state. A service with no list or an empty
                // one receives the screen's list instead. A different non-empty list is left
                // playing untouched.
                if(playlist != null && playlist.size() != 0) {
                    if(Audio451878.this.playlist.isSameAs(playlist)) {
                        // The adapter is pointed at the adopted object so row highlighting follows
                        // the service's copy.
                        Audio451878.this.playlist = playlist;
                        // Zero resumePosition with auto-resume off is the same pair set wherever
                        // this class hands a playlist to the service.
                        Audio451878.this.audioService.resumePosition = 0;
                        Audio451878.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio451878.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio451878.this.audioService.setPlaylist(Audio451878.this.playlist);
                    Audio451878.this.audioService.resumePosition = 0;
                    Audio451878.this.audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent takes precedence over starting at track
                // 0. Both flags are cleared so playback starts only once. As in refreshPlaylistView,
                // a service that plays, or is paused on this list, is left as it is.
                boolean idle = Audio451878.this.audioService.isStopped() || Audio451878.this.audioService.isPaused() && !Audio451878.this.playlist.isSameAs(playlist);
                if(Audio451878.this.autoPlayTrack >= 0) {
                    if(idle) {
                        Audio451878.this.playTrack(Audio451878.this.autoPlayTrack);
                    }
                    Audio451878.this.autoPlayTrack = -1;
                    Audio451878.this.autoStartFirst = false;
                } else if(Audio451878.this.autoStartFirst) {
                    if(idle) {
                        Audio451878.this.playTrack(0);
                    }
                    Audio451878.this.autoStartFirst = false;
                }
            }

            // Indicators follow the saved preferences rather than the service, so the modes chosen
            // on this screen stay visible after reconnecting.
            Audio451878.this.updateShuffleIndicator(Audio451878.this.getSavedPlaylistMode());
            Audio451878.this.updateRepeatIndicator(Audio451878.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its reference until onDestroy, and
            // serviceBinding stays true so onStop still unbinds.
            Audio451878.this.serviceBound = false;
        }
    };
    /**
     * Stores the cache service when its binding comes up; on connect it selects audio_cache.dat as
     * the current cache file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio451878.this.audioCacheService = (AudioCacheService)binder.service.get();
            Audio451878.this.cacheBound = true;
            Audio451878.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio451878.this.audioCacheService.mergeCacheFile("Audio451878_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio451878.this.cacheBound = false;
            Audio451878.this.audioCacheApi = null;
        }
    };
    /**
     * Drives the paused-state blink of the current time. AudioServiceReceiver and the connection
     * start it on Paused, and resetBlink stops it and leaves the time visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up nothing toggles, and blinkOn keeps its value
            // for the next tick.
            if(Audio451878.this.currentTimeView != null) {
                if(Audio451878.this.blinkOn) {
                    Audio451878.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio451878.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio451878.this.blinkOn = !Audio451878.this.blinkOn;
            }

        }
    });
    /**
     * Updates seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so the loop ends by itself on pause or stop; updateControls starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(Audio451878.this.audioService != null && Audio451878.this.seekBar != null) {
                int progress = Audio451878.this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known; the label then shows
                // 0:00.
                if(progress != -1) {
                    Audio451878.this.seekBar.setProgress(progress);
                    Audio451878.this.setCurrentTime(TimeFormat.format(progress));
                } else {
                    Audio451878.this.seekBar.setProgress(progress);
                    Audio451878.this.setCurrentTime("0:00");
                }

                // The next tick is posted on the seek bar, so it runs on the main thread like the
                // update above.
                if(Audio451878.this.audioService.isPlaying()) {
                    Audio451878.this.seekBar.postDelayed(this, 1000L);
                }
            }

        }
    };

    /**
     * Handles the control bar buttons by view id. Play hands the screen's list to the service and
     * starts its current track; pause and stop only send the service action; previous and next go
     * through the service when it holds this list and otherwise only move the local selection;
     * shuffle and repeat cycle the saved modes. A null view or unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The list is handed over before the play intent so that TRACK_INDEX refers to
                    // this list; with no list the index falls back to 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop are silently ignored until the service is bound.
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == R.id.prev) {
                    // isPlayingThisPlaylist only compares lists, so a stopped service that still
                    // holds this list also receives the previous action. Otherwise only the local
                    // cursor moves and rows redraw; nothing starts playing.
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if(id == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        // MANUAL tells the playlist that the user asked for the move, as opposed
                        // to the end of a track.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // Shuffle toggles on the saved mode: SEQUENTIAL turns it on, and any other stored
                // mode turns it off.
                if(id == R.id.indicator_shuffle) {
                    Playlist.PlaylistMode mode = this.getSavedPlaylistMode();
                    if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast; e.g. a saved ONE_TRACK moves to ALL_TRACKS and shows repeating_all_songs.
                if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = this.getSavedRepeatMode();
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    return;
                }
            }
        }

    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file, passing timeDiffMillis
     * as the maximum age. Callers pass 86400000 (one day in milliseconds) or 0. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on the second the receiver expands the list from
     * resources instead.
     */
    private void startPlaylistLoad(long timeDiffMillis) {
        Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.action.LOAD", null, this, Audio451878_PlaylistManager.class);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", "Audio451878_playlist.json");
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", timeDiffMillis);
        this.startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio451878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only for a non-null string that differs from lastBadUri. A null uri is never new, so a
     * live stream without a uri gets the empty TrackData instead of a fetch.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Called from the metadata callbacks, possibly off the main thread. It clears the fetch state
     * at once, then on the main thread closes the spinner, builds the dialog texts from the item
     * and the fetched data, and opens the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackData data) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio451878.this.removeDialog(3);
                    String shoutcastText = "";
                    // TrackData.empty() is compared by identity, so only that shared instance,
                    // like null, takes the title-only path.
                    if(data != null && data != TrackData.empty()) {
                        String endl = System.getProperty("line.separator");
                        // A non-empty stream title goes below the item title after two line
                        // breaks; e.g. item title News and stream title Live give News, a blank
                        // line, then Live.
                        Audio451878.this.trackInfoTitle = data.getStreamTitle().length() > 0?item.title + endl + endl + data.getStreamTitle():item.title;
                        // The status block is built only for live streams: online or offline by
                        // whether serverStatus is non-zero, then current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastText = !item.trackType.isLiveStream() ? "" : Audio451878.this.getString(data.serverStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + endl + Audio451878.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + endl + Audio451878.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + endl + Audio451878.this.getString(R.string.metadata_max_listeners, data.maxListeners) + endl + Audio451878.this.getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        Audio451878.this.trackInfoTitle = item.title;
                    }

                    Audio451878.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a file's tags; a live stream has none, so
                    // onPrepareDialog hides those sections for it.
                    Audio451878.this.trackInfoArtist = data != null ? data.artist : "";
                    Audio451878.this.trackInfoAlbum = data != null ? data.album : "";
                    Audio451878.this.trackInfoYear = data != null ? data.year : "";
                    Audio451878.this.trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a recreated activity restores a saved
                    // scroll offset.
                    Audio451878.this.trackInfoScrollY = 0;
                    Audio451878.this.showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // views, so all of them must be set first.
                    Audio451878.this.showDialog(2);
                    Audio451878.this.isNewUri(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle button with the active color for SHUFFLE and the inactive color otherwise.
     * SHUFFLE keeps whatever drawable is showing and changes only the tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            switch(mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast if one is given. Either
     * list may be missing; the preference is written regardless.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
        if(this.playlist != null) {
            this.playlist.mode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                // Every switch to SHUFFLE produces a new order for the local list.
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if(this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if(svcPlaylist != null) {
            svcPlaylist.mode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameShuffle reports an order
                // different from the local list's; with no local list it is always reshuffled.
                boolean createNewOrder = true;
                if(this.playlist != null) {
                    createNewOrder = !svcPlaylist.hasSameShuffle(this.playlist);
                }

                if(createNewOrder) {
                    svcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read by getSavedPlaylistMode.
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Uses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
     * ALL_TRACKS end with the active tint, OFF and unknown values with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(btn != null) {
            switch(mode) {
                case OFF:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Sets the repeat mode on the service and on the local list independently, updates the
     * indicator and stores the mode under REPEAT_MODE; each target may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener runs when the dialog is dismissed without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Records the pending request, asks the user to confirm, and on OK opens the system screen
     * that grants this package permission to write system settings, with request code 50.
     * onActivityResult continues the flow from there.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Any answer other than positive, or a cancel, drops the pending request.
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio451878.this.permissionRequestCode = -1;
                        Audio451878.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prinerel.lagunarutolengkapmp3"));
                        Audio451878.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio451878.this.permissionRequestCode = -1;
                        Audio451878.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio451878.this.permissionRequestCode = -1;
                Audio451878.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second stage of setting a sound. With storage write permission already granted it sets the
     * sound at once and clears the pending request. Otherwise it asks for the permission, first
     * showing a rationale when the platform advises one, and onRequestPermissionsResult continues
     * with the stored track index. The request code doubles as the sound type.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        // This branch runs when the permission is missing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio451878.this.permissionRequestCode = -1;
                                Audio451878.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is used here; it holds the same code this
                                // method received on entry.
                                ActivityCompat.requestPermissions(Audio451878.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio451878.this.permissionRequestCode);
                                break;
                            default:
                                Audio451878.this.permissionRequestCode = -1;
                                Audio451878.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio451878.this.permissionRequestCode = -1;
                        Audio451878.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // 1, 2 and 3 map to the ringtone, notification and alarm types; another code sets
            // nothing but still clears the pending request.
            switch(permissionRequestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String messageText) {
        if(messageText != null && messageText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(messageText);
                this.toast.show();
            }
        }

    }

    /**
     * Picks the tint colors for the control bar. The active color is the toolbar theme's text
     * color when -1 is passed, otherwise the given color. The inactive color starts equal to it
     * and becomes the theme's inactive text color when a toolbar theme exists. Buttons, title and
     * times take the active color; shuffle and repeat take the inactive one until their update
     * methods retint them.
     */
    private void applyToolbarTheme(int backgroundColor) {
        // -1 means no background color was supplied, which is what onCreate passes before any
        // swatch is ready.
        if(backgroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            this.activeColor = backgroundColor;
        }

        // Without a toolbar theme the indicators get the same tint as the buttons.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveTextColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currTime = (TextView)this.findViewById(R.id.time_current);
        if(currTime != null) {
            currTime.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * -1 marks a missing toolbar color; the control bar then keeps its background, while the tints
     * are still recomputed from backgroundColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int backgroundColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlGroup = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlGroup != null) {
                controlGroup.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(backgroundColor);
    }

    /**
     * statusText is updated even when the view cannot be found, so a saved or restored title is
     * not lost.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    private void setCurrentTime(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTime(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Pause is shown and play hidden only when the caller reports playing and the service holds
     * this list; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean contextPlaying) {
        boolean isPlaying = false;
        if(contextPlaying && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False while the cache service is unbound or for a null or empty name; otherwise it checks on
     * disk whether the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(this.audioCacheService.getCachePath(fileName))).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.cleanUp();
                // When the service list has the same source as the screen's list, the new list is
                // handed over unchanged. Otherwise it is handed over only if isSameAs matches,
                // after the service's playing item is located in it, first as an item and then by
                // its uri, so the selection follows the playing track even if its position moved.
                if(!servicePlaylist.isSameSource(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service holding an unrelated list keeps it, and the new list is not
                        // handed over.
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current; otherwise the item is searched for in the
                    // new list.
                    if(trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An item not found leaves trackIndex at -1, and the new list keeps its own
                    // current index.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's player state so that savePosition stores
                // the state of actual playback.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * The list travels through the manager's static current playlist; the intent carries only the
     * action and the file name.
     */
    private void sendSaveRequest() {
        Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.action.SAVE", null, this, Audio451878_PlaylistManager.class);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", "Audio451878_playlist.json");
        Audio451878_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
     * RepeatMode constant. Since the lookup yields a mode whenever preferences exist, the playlist
     * and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode mode = null;
        if(prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.mode;
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * skeleton list with path, source, saved modes and owner class goes into the manager's static
     * slot, and the EXPAND intent carries the resource ids for files, titles, descriptions and
     * types plus the save file name. The refresh progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio451878_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio451878/playlist_878440_245788_451878";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = this.getSavedPlaylistMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio451878_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451878_track_files);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451878_track_titles);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451878_track_descriptions);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451878_track_types);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", "Audio451878_playlist.json");
        // Asks the manager to write the expanded list to the same file that startPlaylistLoad
        // reads.
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefresh();
    }

    /**
     * Binds the current list to the RecyclerView, restores the scroll position saved by
     * savePosition, and runs any pending auto-start. The auto-start needs both the list and the
     * service, as onServiceConnected does, so whichever of loading and binding finishes last is
     * the one that starts playback.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio451878));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences currState = this.getPreferences(Context.MODE_PRIVATE);
            if(currState != null) {
                // listIndex defaults to 0, so a first launch shows the top of the list.
                int listIndex = currState.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // A stopped service, or one paused on another list, is taken over; e.g. a
                    // service paused on this same list keeps its place so the user can resume, and
                    // one playing anything is left alone.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // autoPlayTrack is cleared here even when nothing started; autoStartFirst is
                    // cleared below on both paths.
                    this.autoPlayTrack = -1;
                } else if(this.autoStartFirst) {
                    boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                        this.playTrack(0);
                    }
                }

                this.autoStartFirst = false;
            }

        }
    }

    /**
     * True when the service holds a list that counts as the same as this one, whatever its player
     * state; false while either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSameAs(this.audioService.getPlaylist()):false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check simply
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; list position and player state
     * go to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.prinerel.lagunarutolengkapmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the manager reports
     * -1, together with the list's player state and current index. Runs on every pause and before
     * a manual refresh so that refreshPlaylistView can scroll back.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
            if(state != null) {
                SharedPreferences.Editor editor = state.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Last stage of setting a sound. It needs mounted external storage, a list and a valid index.
     * Live streams are refused for every type, and a ringtone is refused on a device without
     * telephony while notification and alarm sounds still go ahead. SetRingtoneService does the
     * work with the item, the list's folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device with no voice radio, such as a Wi-Fi-only tablet.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Selects index in the local list and plays it on the service, handing the list over first.
     * Nothing is sent when the adapter has no item at that index or the service is not bound yet.
     * Without a live connection the play intent is also used to bind; with one, the controls
     * refresh at once.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateControls treat the title as stale and
            // show the service's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * dialog and refresh state after recreation, reads the auto-play extras, and then either asks
     * the playlist manager for an expandable list or builds a fixed list directly from resources.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio451878_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Content changes do not resize the RecyclerView itself, which lets it skip relayout of
        // the container.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.sourceId == -1) {
            this.sourceId = AppTheme.getThemeColor(this);
        }

        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            // gettingTrackInfo ends up true when the dialog was open or a fetch was running; the
            // load below then uses a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification;
        if(launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A recreated screen, or one opened from the notification, never auto-starts, so rotating
        // or returning from the notification does not restart playback.
        this.autoStartFirst = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded through it with a one-day max
        // age, or 0 while track info is shown or fetched; a fixed list is built synchronously and
        // bound at once. While the manager is busy, this screen waits for its broadcast and shows
        // progress if an expansion runs.
        if(!Audio451878_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio451878_track_types, R.array.Audio451878_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio451878/playlist_878440_245788_451878";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio451878_track_files, R.array.Audio451878_track_titles, R.array.Audio451878_track_descriptions, R.array.Audio451878_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.mode = this.getSavedPlaylistMode();
                loaded.repeatMode = this.getSavedRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // On a fresh launch the flags are computed from resources; after recreation they
                // were already restored above.
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio451878_track_types, R.array.Audio451878_track_files);
            }

            if(Audio451878_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Reads the player type, binds the player service unless a binding exists or is in progress,
     * registers the three local receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
            // PLAYER_TYPE extra travel with the bind intent.
            Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio451878.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio451878.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // Playlist manager results; PLAYLIST_SAVED is registered but causes no change in the
            // receiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio451878.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The receivers were not registered while the screen was stopped, so this catches any
        // state change that happened in between.
        this.updateControls();
    }

    /**
     * Returns audio_event: the fixed word Audio lowercased, plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Return from the write-settings screen, which requestWriteSettingsPermission opened with code
     * 50. If the permission is now granted and a request is pending, the flow continues into
     * setRingtoneWithPermission, which may still ask for storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission result. Request codes 1 to 3 name the sound type, so a grant sets that
     * sound for pendingTrackIndex and a denial does nothing. Every outcome, including codes passed
     * to the base class, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds, unregisters the receivers, drops cached views and stops the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio451878_PlaylistManager.isSavingOrExpanding(this)) {
            // Writes the current list, with its order and index, to the playlist file before the
            // screen is hidden.
            this.sendSaveRequest();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The player keeps running as a started service; only the binding is dropped, also one
        // still waiting for its connection or left by a disconnected service.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves what onCreate reads back: the pending track info item, the last bad uri, the dialog
     * texts and scroll, the refresh flags and the title text. The keys must stay identical to
     * those in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read live only while the dialog shows; otherwise the key is not written
        // and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps or removes the
     * refresh item. A refresh that started before the menu existed begins its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata fetch and drops the pending item and the service reference
     * before the base class tears the screen down.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * last status: after an expansion the list is expanded again, after a save it is reloaded with
     * the one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio451878_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Handles the options menu. Only items that set retVal count as handled here; the shuffle
     * items switch the mode and still pass to the base class, as do the repeat items when there is
     * no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retVal = false;
        switch(id) {
            // This item always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            // Stop counts as handled even when the service is not bound.
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                retVal = true;
                break;
            case R.id.refresh:
                // The position is saved first so refreshPlaylistView can scroll back once the
                // expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.share:
                // The share text is, in order of preference: the service's now-playing text plus
                // the current item's uri when the item has a link and the service is prepared;
                // else the local current item as formatted by formatNowPlaying; else a generic
                // listening line with the app name.
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasLink()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    // sourceId selects which app name is shown; onCreate has filled it by the time
                    // the menu can be used.
                    text = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                retVal = true;
        }

        if(!retVal) {
            boolean handled = super.onOptionsItemSelected(item);
            if(handled) {
                return true;
            }
        }

        return retVal;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if(shuffleModeSubMenu != null) {
                Playlist.PlaylistMode mode = this.getSavedPlaylistMode();
                int checkId = R.id.shuffle_mode_on;
                if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleItem = shuffleModeSubMenu.findItem(checkId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if(repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                    // ONE_TRACK falls through into the empty OFF case, which leaves the
                    // repeat_mode_single choice in place.
                    case OFF:
                }

                MenuItem repeatItem = repeatModeSubMenu.findItem(checkId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position yields an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if(this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem item = this.playlist.getItem(itemPosition);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if(this.showRingtoneMenu && this.isPhoneCapable()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationMenu) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmMenu) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareMenu) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id, with the item id as playlist position. Sound entries check the
     * write-settings permission and then storage permission. Share builds text from the item,
     * track info opens the progress dialog whose preparation starts the fetch, and the remaining
     * groups act on downloads, playback and saved progress of that row. Every listed group returns
     * true, even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int positionInList = item.getItemId();
        // -1 marks an item without a row position, so it belongs to the base class.
        if(positionInList == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                if(this.showRingtoneMenu) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, positionInList);
                    } else {
                        this.requestWriteSettingsPermission(1, positionInList);
                    }
                }
                break;
            case 2:
                if(this.showNotificationMenu) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, positionInList);
                    } else {
                        this.requestWriteSettingsPermission(2, positionInList);
                    }
                }
                break;
            case 3:
                if(this.showAlarmMenu) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, positionInList);
                    } else {
                        this.requestWriteSettingsPermission(3, positionInList);
                    }
                }
                break;
            case 4:
                if(this.showShareMenu) {
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(positionInList);
                        if(selected != null) {
                            String body = this.formatNowPlaying(selected);
                            if(body.length() == 0) {
                                body = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(positionInList);
                    if(selected != null) {
                        selected.trackType.isLiveStream();
                        this.trackInfoItem = selected;
                        // onPrepareDialog for dialog 3 reads trackInfoItem to start the fetch, so
                        // it must be set before showDialog.
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                // Download, then play: a PLAY intent for this row, carrying the playlist id, the
                // manager prefix, the title and a pending reload of the saved list, is wrapped in
                // a PendingIntent and passed along with the download. The cache service is called
                // directly when bound, otherwise reached through a DOWNLOAD intent with AUTOPLAY
                // set.
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(positionInList);
                    if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request id, so one row's intent does not
                        // match and replace an earlier one with the same target.
                        int requestId = RequestIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent serviceIntent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", positionInList);
                        serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio451878_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio451878_PlaylistManager.createLoadIntent(this, "Audio451878_playlist.json");
                        serviceIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if(autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selected.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cache = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", selected.uri);
                            cache.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", true);
                            cache.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(cache);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without playing; when the cache service is unbound, the DOWNLOAD
            // intent carries AUTOPLAY false.
            case 12:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(positionInList);
                    if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(selected.uri);
                            break;
                        }

                        intent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(positionInList);
                    if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Both ids play the row, exactly as a tap does.
            case 15:
                this.playTrack(positionInList);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, and stop below, act only when the row is the current track of the list
                // the service holds; any other row is ignored.
                if(this.audioService != null && this.playlist != null) {
                    boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(isSame && this.playlist.isCurrentIndex(positionInList)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null) {
                    boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(isSame && this.playlist.isCurrentIndex(positionInList)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 18:
                // Restart from the beginning: the current row of the service's list seeks to 0
                // and, with the cache service, its saved progress is zeroed; any other row only
                // has its saved progress zeroed, which needs the cache service. Rows redraw only
                // when something changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(isSame && this.playlist.isCurrentIndex(positionInList)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(positionInList), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(positionInList), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, directly through the bound cache service or
                // otherwise with a DELETE intent.
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(positionInList);
                    if(selected != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selected.uri);
                            break;
                        }

                        intent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", selected.uri);
                        this.startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text for an item: the title with any present artist, album and year in
     * parentheses, joined by commas, then a space and the uri when the item has a link. Without a
     * title the uri alone is used. E.g. title Song, artist Band and year 1999 with no album give
     * Song (Band, 1999). The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if(title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                nowPlaying = title;
                boolean isRemote = item.hasLink();
                if(isRemote) {
                    String url = item.uri;
                    if(title.length() > 0) {
                        nowPlaying = title + " ";
                    }

                    nowPlaying = nowPlaying + url;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; with no item yet it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    void startRefresh() {
        boolean needProgress = true;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            needProgress = false;
        }

        this.startProgressWhenReady = needProgress;
    }

    /**
     * Collapses the progress view and cancels a deferred start.
     */
    private void stopRefresh() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Resyncs the control bar with the service. When the service holds this list, the seek bar is
     * enabled with the duration as maximum, position and times are filled, the title is taken from
     * the service when stale, the progress loop starts if playing, and a seek listener is
     * installed. Otherwise everything resets to 0:00 and no_track and the blink stops.
     */
    void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is known,
                    // or it still reads no_track, so an error or status text set by a broadcast
                    // stays.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getCurrentPosition();
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormat.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    if(duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        // Starts the once-a-second loop, which keeps going through
                        // progressRunnable's own reposting.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                        // Only user drags seek, and only on this screen's list; setProgress calls
                        // from code arrive with fromuser false, so the updates above do not seek.
                        if(fromuser && Audio451878.this.audioService != null) {
                            if(Audio451878.this.isPlayingThisPlaylist()) {
                                Audio451878.this.audioService.seekTo(progress);
                            }

                            Audio451878.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // Rows redraw to reflect that the service no longer holds this list.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    void resetBlink() {
        if(this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            // The time stays shown after the blink stops.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers may pass only the three types handled here.
     */
    private String getTypeLabel(int type) {
        int id = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Dialog 2 is the track info dialog around trackInfoView; dialog 3 is the cancellable spinner
     * shown while metadata is fetched. Both are managed dialogs, so showDialog reuses them until
     * removeDialog and onPrepareDialog refills them each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Both ways of closing clear showingTrackInfo, so a closed dialog is not
                        // restored after recreation.
                        Audio451878.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio451878.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds it fresh.
                        if(Audio451878.this.metadataTask != null) {
                            Audio451878.this.metadataTask.cancel(true);
                            Audio451878.this.metadataTask = null;
                            Audio451878.this.trackInfoItem = null;
                            Audio451878.this.removeDialog(3);
                        }

                    }
                });
                return d;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the stored texts into the view, hiding the heading, divider and text of
     * any empty section; the title falls back to track_has_no_title. For dialog 3, starts the
     * fetch for trackInfoItem: live streams use the stream fetch task, assets an AssetInfoTask on
     * the opened file, and other items an HttpTrackInfoTask. Results go to showTrackInfo, while
     * errors and cancels close the spinner with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleMessage = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleMessage != null) {
                    titleMessage.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Each section shows only for non-empty text; e.g. an empty year hides
                // year_heading, year_line and year_text together.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistMessage = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistMessage != null) {
                        artistMessage.setText(this.trackInfoArtist);
                        artistMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistMessage != null) {
                        artistMessage.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumMessage = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumMessage != null) {
                        albumMessage.setText(this.trackInfoAlbum);
                        albumMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumMessage != null) {
                        albumMessage.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearMessage = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearMessage != null) {
                        yearMessage.setText(this.trackInfoYear);
                        yearMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearMessage != null) {
                        yearMessage.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastMessage = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastMessage != null) {
                        shoutcastMessage.setText(this.trackInfoShoutcast);
                        shoutcastMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastMessage != null) {
                        shoutcastMessage.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionMessage = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionMessage != null) {
                        descriptionMessage.setText(this.trackInfoDescription);
                        descriptionMessage.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling now would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio451878.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionMessage != null) {
                        descriptionMessage.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    if(this.isNewUri(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.Callback liveListener = new MetadataTask.Callback() {
                            // These callbacks may run off the main thread, so each clears
                            // metadataTask and leaves all UI work to handler posts, directly or
                            // through showTrackInfo.
                            public final void onTrackData(TrackData parserResult) {
                                Audio451878.this.metadataTask = null;
                                Audio451878.this.showTrackInfo(item, parserResult);
                            }

                            public final void onError(Throwable throwable) {
                                Audio451878.this.metadataTask = null;
                                if(Audio451878.this.handler != null) {
                                    Audio451878.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio451878.this.removeDialog(3);
                                            Toast.makeText(Audio451878.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }

                            public final void onCancelled() {
                                Audio451878.this.metadataTask = null;
                                if(Audio451878.this.handler != null) {
                                    Audio451878.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio451878.this.removeDialog(3);
                                            Toast.makeText(Audio451878.this, R.string.error_trackinfo_cancelled, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastFetchTask task = new ShoutcastFetchTask(liveListener);
                        this.metadataTask = task;
                        // The return keeps the empty-data fallback below from running as well.
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackData.empty());
                    return;
                }

                this.trackInfoItem = item;
                MetadataTask.Callback listener = new MetadataTask.Callback() {
                    public final void onTrackData(TrackData parserResult) {
                        Audio451878.this.metadataTask = null;
                        Audio451878.this.showTrackInfo(item, parserResult);
                    }

                    public final void onError(Throwable throwable) {
                        Audio451878.this.metadataTask = null;
                        if(Audio451878.this.handler != null) {
                            Audio451878.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio451878.this.removeDialog(3);
                                    Toast.makeText(Audio451878.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }

                    public final void onCancelled() {
                        Audio451878.this.metadataTask = null;
                        if(Audio451878.this.handler != null) {
                            Audio451878.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio451878.this.removeDialog(3);
                                    Toast.makeText(Audio451878.this, R.string.error_trackinfo_cancelled, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                };
                // Asset paths are prefixed with the list's folder when one is set; e.g. folder
                // tracks and uri a.mp3 open tracks/a.mp3.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio451878.this.removeDialog(3);
                                    Toast.makeText(Audio451878.this, Audio451878.this.getString(R.string.error_opening_asset, item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
                this.metadataTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to describe, the spinner closes with the no_track_info message.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio451878.this.removeDialog(3);
                        Toast.makeText(Audio451878.this, R.string.error_no_track_info_available, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static current
     * playlist, reapply the saved modes, sync it into the service and rebind list and indicators;
     * LOADED also saves it back and refreshes the controls, EXPANDED stops the progress.
     * NOT_LOADED falls back to a full expansion, and ERROR stops the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service receives the new list later
                // only if it had none or held the old one.
                boolean updateService = Audio451878.this.audioService != null && (Audio451878.this.audioService.getPlaylist() == null || Audio451878.this.audioService.getPlaylist().isSameAs(Audio451878.this.playlist));
                Playlist.RepeatMode repeatMode = Audio451878.this.getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio451878.this.getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio451878_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio451878.this.playlist = loadedPlaylist;
                    Audio451878.this.playlist.repeatMode = repeatMode;
                    Audio451878.this.playlist.mode = playlistMode;
                    Audio451878.this.syncServicePlaylist(Audio451878.this.playlist);
                    Audio451878.this.refreshPlaylistView();
                    Audio451878.this.updateShuffleIndicator(Audio451878.this.getSavedPlaylistMode());
                    Audio451878.this.updateRepeatIndicator(Audio451878.this.getSavedRepeatMode());
                    // Writes the list back at once so the file holds it with the reapplied modes.
                    Audio451878.this.sendSaveRequest();
                    if(updateService) {
                        Audio451878.this.audioService.setPlaylist(Audio451878.this.playlist);
                        Audio451878.this.audioService.resumePosition = 0;
                    }

                    Audio451878.this.updateControls();
                    // Same paused blink as when the service first connects.
                    if(Audio451878.this.audioService != null && Audio451878.this.isPlayingThisPlaylist() && Audio451878.this.audioService.getState() == AudioService.PlayerState.Paused && Audio451878.this.blinkController != null) {
                        Audio451878.this.blinkController.start();
                    }
                }
            } else if("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from resources.
                Audio451878.this.expandPlaylist();
            } else if("com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio451878.this.audioService != null && (Audio451878.this.audioService.getPlaylist() == null || Audio451878.this.audioService.getPlaylist().isSameAs(Audio451878.this.playlist));
                Playlist.RepeatMode repeatMode = Audio451878.this.getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio451878.this.getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio451878_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio451878.this.playlist = expandedPlaylist;
                    Audio451878.this.playlist.repeatMode = repeatMode;
                    Audio451878.this.playlist.mode = playlistMode;
                    Audio451878.this.syncServicePlaylist(Audio451878.this.playlist);
                    Audio451878.this.refreshPlaylistView();
                    Audio451878.this.updateShuffleIndicator(Audio451878.this.getSavedPlaylistMode());
                    Audio451878.this.updateRepeatIndicator(Audio451878.this.getSavedRepeatMode());
                    if(updateService) {
                        Audio451878.this.audioService.setPlaylist(Audio451878.this.playlist);
                        Audio451878.this.audioService.resumePosition = 0;
                    }
                }

                // Progress stops even when the manager had no list to hand over.
                Audio451878.this.stopRefresh();
            } else if(!"com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.prinerel.lagunarutolengkapmp3.Audio451878.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // statusName must be a PlaylistStatus constant name; valueOf throws otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio451878.this.stopRefresh();
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this screen's
     * list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio451878.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.STATE");
                intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                // state must name a PlayerState constant; valueOf throws on null or an unknown
                // name.
                switch(AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets the position,
                    // taking the title from the service.
                    case Preparing:
                        if(Audio451878.this.audioService != null) {
                            Audio451878.this.setTrackTitle(Audio451878.this.audioService.getNowPlayingText());
                        }

                        Audio451878.this.updatePlayPauseButtons(true);
                        Audio451878.this.resetBlink();
                        if(Audio451878.this.seekBar != null) {
                            Audio451878.this.seekBar.setProgress(0);
                        }

                        Audio451878.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again if onStop cleared it.
                        if(Audio451878.this.seekBar == null) {
                            Audio451878.this.seekBar = (SeekBar)Audio451878.this.findViewById(R.id.seekbar);
                        }

                        if(Audio451878.this.seekBar != null) {
                            Audio451878.this.seekBar.setProgress(0);
                        }

                        Audio451878.this.setCurrentTime("0:00");
                        Audio451878.this.updatePlayPauseButtons(false);
                        Audio451878.this.resetBlink();
                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if(Audio451878.this.statusText != null && !Audio451878.this.statusText.equals(Audio451878.this.getString(R.string.no_track))) {
                            Audio451878.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio451878.this.updateControls();
                        Audio451878.this.updatePlayPauseButtons(true);
                        Audio451878.this.resetBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Audio451878.this.updatePlayPauseButtons(false);
                        if(Audio451878.this.blinkController != null) {
                            Audio451878.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, whatever the state.
                RecyclerView.Adapter adapter = Audio451878.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio451878.this.seekBar != null) {
                    int position = intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.SEEK_POSITION", 0);
                    Audio451878.this.seekBar.setProgress(position);
                    Audio451878.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text while the service is stopped becomes
                // empty when a real title is showing.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio451878.this.getString(R.string.no_track);
                } else if(Audio451878.this.audioService != null && Audio451878.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio451878.this.statusText != null && !Audio451878.this.statusText.equals(Audio451878.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Audio451878.this.setTrackTitle(nowPlayingText);
            } else if(!"com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio451878.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles each item's cache record with the files on disk and with the
     * player's state, then redraws the rows on the main thread if any record changed. It works on
     * the screen held in its activity field.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio451878 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if(playlist != null && this.activity.audioCacheService != null) {
                // Both checks are read once and used for the whole pass.
                boolean cacheFolderFound = NetworkUtils.isCacheUsable();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in as the
                    // current track.
                    AudioItem currentTrack = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = this.activity.playlist.size();

                    // isCancelled is checked before each row, so cancelling from onStop ends the
                    // loop between rows.
                    for(int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            if(this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing, or whose
                                // cache folder is unusable, is unflagged. A record in state
                                // DOWNLOADED but not flagged is flagged if the file exists and
                                // reset to NONE if not.
                                if(cacheItem.downloaded) {
                                    if(!(cacheFolderFound && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if(cacheFolderFound && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // Queued downloads start only when auto-download is allowed,
                                // and never for live streams.
                                if(autoDownload && state == CacheItem.State.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; a stopped service leaves the
                            // mark as it is.
                            if(isPlayingThisPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are reconciled; continue skips
                    // rows needing no change, so changed reflects real edits only.
                    int playlistCount = this.activity.playlist.size();

                    for(int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cacheFolderFound && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheFolderFound && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            if(!this.isCancelled()) {
                boolean changed = ((Boolean)result).booleanValue();
                if(changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
