/*
 * Drives a music player screen: it builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView and controls a bound AudioService by sending it intents. Playback
 * state comes back through local broadcasts handled by AudioServiceReceiver.
 * PlaylistManagerReceiver takes the playlists that Audio451897_PlaylistManager loads or expands
 * and merges them into the service. Shuffle and repeat modes live in a named SharedPreferences
 * file and are reapplied to each new playlist. Binding and receivers are set up in onStart and
 * undone in onStop, and auto play starts from whichever comes last: the service connection or
 * refreshAdapter.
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

/**
 * Acts as its own click, item click and context menu listener, so the control buttons and the
 * PlaylistAdapter call back into onClick, onItemClick and onCreateItemContextMenu here.
 */
public class Audio451897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * -1 means not yet resolved; onCreate fills it once from AppTheme, and the share fallbacks pass
   * it to AppTheme.getAppName.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * File name the playlist manager loads from and saves to; sent as the FILENAME extra by
   * loadPlaylist, savePlaylist and expandPlaylist, and passed to buildLoadIntent.
   */
  private static final String stateFileName = "Audio451897_playlist.json";
  /**
   * Path given to each PlaylistExpander built here, so playlists from onCreate and expandPlaylist
   * carry the same key.
   */
  private static final String playlistKey = "Audio451897/playlist_878440_245788_451897";
  /**
   * Name of the SharedPreferences file read by getPrefs, which holds PLAYLIST_MODE and
   * REPEAT_MODE; the list position is kept in the separate getPreferences file.
   */
  private static final String preferenceName = "com.prinerel.lagunarutolengkapmp3.AudioActivity";

  /**
   * Last text set on the track title view; it is saved across recreation and compared with the
   * no_track string to decide whether a title needs replacing.
   */
  private String statusText;

  // True if the playlist is expanded and saved by the playlist manager
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch that did not come from the notification, and cleared once
   * refreshAdapter or onServiceConnected has dealt with it.
   */
  private boolean autoPlayPending;

  private static AndromoActivity.MaterialHelper materialHelper = new AndromoActivity.MaterialHelper();

  // File permission and settings permission requests
  private int pendingPermissionType = -1;
  /**
   * -1 in both fields means no ringtone request is waiting; otherwise they carry the action type
   * and track position across permission dialogs and system screens.
   */
  private int pendingPermissionTrack = -1;
  /**
   * These switches gate the context menu entries; each is checked when the menu is built and again
   * when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  private Toast toast = null;
  private View trackInfoView;
  /**
   * Track info dialog contents, kept outside the dialog so onSaveInstanceState can store them and
   * onPrepareDialog can refill the views after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * activeColor tints the play, pause and skip buttons and the labels; inactiveColor tints the
   * shuffle and repeat indicators when off. applyThemeColors replaces both.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Managed dialog ids for showDialog; DIALOG_GETTING_TRACK_INFO is one above DIALOG_TRACK_INFO,
   * so the two never collide.
   */
  static final int DIALOG_TRACK_INFO = Menu.FIRST + 1;
  static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

  private PlayerType playerType = PlayerType.STREAM;

  // Request code used when opening the system screen for the write settings permission
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * These values double as permission request codes and as context menu group ids, so one number
   * routes a choice from the menu through the permission result to setAsRingtone.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;

  // True while bound (or binding) to the audio service
  private boolean serviceBound = false;
  /**
   * serviceBinding is set as soon as bindService is called, so onStart does not bind a second time
   * before onServiceConnected sets serviceBound.
   */
  private boolean serviceBinding = false;

  // Audio service
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  // Audio Cache Service
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private AudioCacheApi cacheHelper;

  boolean showingTrackInfo;

  // Set ringtone service broadcast receiver
  private SetRingtoneReceiver ringtoneReceiver;

  // Playlist manager service broadcast receiver
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Background pass that reconciles cache flags; onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;

  private TextView totalTimeView;
  private TextView trackTitleView;
  private TextView currentTimeView;

  private SeekBar seekBar;
  private static final String INITIAL_TIME = "0:00";
  /**
   * Read and flipped by blinkToggler on each run: the label is shown when it is true and hidden
   * when it is false.
   */
  private boolean timeLabelVisible = false;

  /**
   * Created when the activity is constructed on the main thread, so runnables posted from metadata
   * callbacks touch views on that thread.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;

  // Track info task
  volatile String lastBadUri;
  /**
   * The fetch in flight and the item it is for; both are cleared when a result, an error or a
   * cancel arrives, and pendingTrack is saved so onCreate can tell a fetch was under way.
   */
  MetadataTask currentTask;
  AudioItem pendingTrack;

  /**
   * refreshAnimating means the spinner should run but the menu item did not exist yet;
   * needRefreshAction keeps the refresh item in the menu. Both survive recreation.
   */
  private boolean refreshAnimating;
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  private boolean retainingInstance;

  /**
   * Track index from the AutoPlayTrack intent extra, or -1; it takes priority over autoPlayPending
   * and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder hands over the service through a reference whose get can yield null, which is
      // why the steps below test audioService.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // Runs before the playlist merge, so the controls first reflect whatever the service was
      // already playing.
      refreshControls();
      if (audioService != null && isPlaybackActive()
          && audioService.getState() == AudioService.PlayerState.Paused) {
        blinkTimeLabel();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The same playlist is already in the service: adopt the service's own object, so index
          // and state changes made by either side are seen by both.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // The service holds no tracks, so it takes this screen's playlist; a non-empty service
          // playlist that isSameAs rejects is left untouched.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }
        // An explicit track index from the launching intent wins over the generic auto play of
        // track 0. Both are cleared so that a later rebind does not start playback again. As in
        // refreshAdapter, a service that plays, or is paused on this playlist, is left as it is.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
        // Example: service paused on a different playlist and autoPlayTrack 3, so idle is true and
        // track 3 starts; paused on this playlist, nothing starts but the request is still
        // dropped.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (idle) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators are refreshed from the stored preferences whether or not a playlist was
      // present.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // Passes the cache service a shared cache file name and this screen's own cache file name.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Audio451897_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheHelper = null;
    }
  };

  // Blinks the elapsed time label while playback is paused
  private BlinkController blinkToggler = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each run shows or hides the label by the flag and then flips it, so successive runs
      // alternate; showTimeLabel stops the blinking and forces the label visible.
      if (currentTimeView != null) {
        if (timeLabelVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeLabelVisible = !timeLabelVisible;
      }
    }
  });

  // Updates seekBar and elapsed time view
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the SeekBar clamps the negative progress to 0 and
        // the label falls back to 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          String timeStamp = TimeFormat.format(position);
          setCurrentTime(timeStamp);
        } else {
          seekBar.setProgress(position);
          setCurrentTime(INITIAL_TIME);
        }
        // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
        // itself after pause or stop; refreshControls starts it again.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }

  };

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog aborts the running fetch, forgets its item and
            // removes the dialog so the next request creates a new one.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag keeps onSaveInstanceState from recording the dialog as open.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs the ringtone action for type 1, 2 or 3 once WRITE_EXTERNAL_STORAGE is granted, asking
   * first when needed. type and position are stored before any dialog, because
   * onRequestPermissionsResult gets type back as its request code and needs the track. With
   * permission held, an unknown type only clears the pending fields.
   */
  private void ensureStoragePermission(int type, int position) {
    this.pendingPermissionType = type;
    this.pendingPermissionTrack = position;
    boolean havePermission =
      (ContextCompat
           .checkSelfPermission(this,
                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
       == PackageManager.PERMISSION_GRANTED);
    if (!havePermission) {
      // Permission not granted yet: explain why it is needed if the system suggests so.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // pendingPermissionType is used as the request code; it equals the type stored
                // above.
                ActivityCompat.requestPermissions(Audio451897.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingPermissionType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                // A declined explanation drops the request, so a later onActivityResult sees -1
                // and does nothing.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
                          new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      }
      else {
        // Request permission.
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          type);
      }
    }
    else {
      // We have permission to write to the external storage.
      switch (type) {
        // Maps the request type to the RingtoneManager sound type; onRequestPermissionsResult
        // repeats the same mapping.
        case REQUEST_RINGTONE_PERMISSION:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing by
   * back or outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog d = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create();
    d.show();
  }

  // Asks the playlist manager to load the saved playlist
  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds: onCreate and onRestart pass 86400000 (24 hours), or 0 when a
    // track info dialog is being restored. The result arrives as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
    Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.action.LOAD",
                               null, this, Audio451897_PlaylistManager.class);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", stateFileName);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Show a track info dialog for a given audio item
  void showTrackInfo(final AudioItem item, final TrackData info) {
    // Cleared before posting, so a state save in between no longer records the finished fetch.
    currentTask = null;
    pendingTrack = null;

    if (handler != null) {
      // The dialog work is posted to handler, so callbacks from any thread end up changing views
      // on the main thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(Audio451897.DIALOG_GETTING_TRACK_INFO);
          String title = null;
          String details = null;
          // With no info, only the item title is shown. Otherwise the description is appended
          // after a blank line, and for a live stream listener, status and bitrate lines fill the
          // details; a file's data holds its tags instead. info.serverStatus non-zero means online.
          if (info == null || info == TrackData.empty()) {
            title = item.title;
            details = "";
          }
          else {
            String nl = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
              // Example: item title Radio One with stream title Song A gives Radio One, two line
              // breaks, then Song A.
              title = item.title + nl + nl + info.getStreamTitle();
            }
            else {
              title = item.title;
            }
            int onlineStatusId = info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            details = !item.trackType.isLiveStream() ? "" : getString(onlineStatusId) + nl
                      + getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners)
                      + nl
                      + getString(R.string.metadata_peak_listeners, info.peakListeners)
                      + nl
                      + getString(R.string.metadata_max_listeners, info.maxListeners)
                      + nl
                      + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Stored in fields rather than set on views, because onPrepareDialog reads them when the
          // dialog is shown and they survive recreation through onSaveInstanceState.
          trackInfoTitle = title;
          trackInfoShoutcast = details;
          trackInfoArtist = info != null ? info.artist : "";
          trackInfoAlbum = info != null ? info.album : "";
          trackInfoYear = info != null ? info.year : "";
          trackInfoDescription = item.description;
          // A new dialog starts at the top; only a restored dialog reuses a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog leads to onPrepareDialog, which copies these fields into the inflated
          // views.
          showDialog(DIALOG_TRACK_INFO);

          isNewUri(item.uri);
        }
      });
    }
  }

  // Close the progress dialog and report that the track info could not be read
  void showTrackInfoError(final int messageId) {
    // Like showTrackInfo, clears the fetch fields first and posts the dialog changes to handler.
    currentTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          new AlertDialog.Builder(Audio451897.this)
            .setTitle(R.string.metadata_error_title)
            .setMessage(messageId)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
        }
      });
    }
  }

  // True if the address differs from the one stored in lastBadUri
  private boolean isNewUri(String uri) {
    // A null URI counts as not new, so a live item without a URI shows only its title.
    if (uri == null) {
      return false;
    }
    if (uri.equals(lastBadUri)) {
      return false;
    }
    return true;
  }

  /**
   * SEQUENTIAL and unknown modes reset the icon and use inactiveColor; SHUFFLE keeps the current
   * icon and uses activeColor. Every path ends in a SRC_IN tint.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color = 0;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          indicator.setColorFilter(color,
                                   PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color,
                               PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist, then to the service's playlist, then persists it
   * and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String notificationMessage) {
    if (playlist != null) {
      playlist.mode = mode;
      // Turning shuffle on reshuffles the order at once; turning it off only changes the mode.
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        if (playlist != null) {
          // A separate service playlist is reshuffled only if hasSameShuffle reports a different
          // order from this screen's; with no local playlist it is reshuffled in any case.
          if (!servicePlaylist.hasSameShuffle(playlist)) {
            servicePlaylist.shuffle();
          }
        }
        else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name; getShuffleMode reads it back with valueOf, which throws for a
        // name that is not a constant.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // The options menu passes null, so only the indicator button shows a toast.
    if (notificationMessage != null && notificationMessage.length() > 0) {
      showToast(notificationMessage);
    }
  }

  /**
   * OFF uses the plain repeat icon in inactiveColor; ONE_TRACK the repeat-one icon and ALL_TRACKS
   * the plain icon, both in activeColor, applied by the final SRC_IN filter.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color = 0;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
                                         .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          indicator.setColorFilter(color,
                                   PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color,
                               PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through setRepeatMode while the local playlist field is set
   * directly; the preference carries it to playlists built or loaded later.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (notificationMessage != null && notificationMessage.length() > 0) {
      showToast(notificationMessage);
    }
  }

  /**
   * Reads the modes back from preferences, so the indicators match what getShuffleMode and
   * getRepeatMode will give new playlists.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast is created lazily and reused, with its text replaced on each call.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUri);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open; otherwise the
    // key is absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    // Saved under StartProgressWhenActionReady so a spinner requested before the menu existed can
    // be started by onCreateOptionsMenu after recreation.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers and before onStop unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio451897_activity_title);

    // Inflate the music controls into the ViewStub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button;
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip a relayout of itself when the adapter's contents
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo = false;
    // -1 marks an unresolved theme color; it is resolved once here.
    if (themeColor == -1) {
      themeColor = AppTheme.getThemeColor(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // restoringTrackInfo becomes true when the saved state had the track info dialog open or a
      // pending info fetch. It then changes the max age passed to loadPlaylist.
      restoringTrackInfo = showingTrackInfo;
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      // A saved pendingTrack means a fetch was running; it is restored for onPrepareDialog, which
      // starts a fetch from it.
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved title is put back on the view at once, before any playlist or service is ready.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent; 0 or more asks for that track to play once both playlist and
      // service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: a first launch gives true; a recreation (saved state present) or a launch from the
    // notification gives false, so playback is not restarted.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // While the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so no new request is made here.
    if (!Audio451897_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable tracks go through the playlist manager; others are built synchronously below.
      playlistExpandable =
        Playlist.hasExpandableTracks(this, R.array.Audio451897_track_types, R.array.Audio451897_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a normal launch passes 86400000 ms; restoring the info dialog or a running
        // fetch passes 0.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        // Builds the playlist straight from the four resource arrays, with modes from preferences
        // and this class name as owner.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = playlistKey;
        builder = builder.addTracks(this, R.array.Audio451897_track_files, R.array.Audio451897_track_titles,
                                        R.array.Audio451897_track_descriptions, R.array.Audio451897_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        playlist = builder.build();
        // The playlist is ready here, so refreshAdapter can start auto play if the service is
        // already connected; otherwise onServiceConnected does it.
        refreshAdapter();
      }
    }
    else {
      // Only a fresh start recomputes the flags; after recreation the saved values are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.hasExpandableTracks(this, R.array.Audio451897_track_types,
                                     R.array.Audio451897_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio451897_PlaylistManager.isExpanding(this)) {
        // Shows the spinner, or marks it for onCreateOptionsMenu if the menu does not exist yet.
        showRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAds(this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to read the tint from the toolbar theme; onToolbarSwatchReady may
    // later pass a concrete color.
    applyThemeColors(-1);
  }

  // Hands a newly loaded playlist to the audio service, keeping the service's current track
  private void mergePlaylistIntoService(Playlist newPlaylist) {
    // Both callers assign the new playlist to the playlist field first, so the source test below
    // compares the service's playlist with the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.cleanUp();
        // A service playlist from another source is replaced only if isSameAs still matches the
        // new one; otherwise the method returns and the service keeps what it has.
        if (!servicePlaylist.isSameSource(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept when it still points at the service's current item;
          // otherwise that item is searched in the new playlist, first as an item and then by URI,
          // giving -1 if absent.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the player state so the new playlist reports whether the service is playing,
        // paused or stopped.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // resumePosition is reset whenever the service gets a new playlist here.
      audioService.resumePosition = 0;
    }
  }

  /**
   * Points the list at the current playlist, scrolls to the position saved in onPause and, when
   * the service is connected, runs any pending auto play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    // Set the adapter, or point the existing one at the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                  this, playlist,
                                                  R.layout.audio_list_row_audio451897));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the saved list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }

    // Start a pending auto play
    if (playlist != null && audioService != null) {
      // Example: AutoPlayTrack 2 with a stopped service plays track 2; a service paused on this
      // same playlist stays paused. Either way the request is dropped.
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrackAt(0);
        }
      }
      else {
        // Nothing pending: return before any flag is cleared.
        return;
      }
      // Reached after either branch, so an explicit track also clears autoPlayPending.
      autoPlayPending = false;
    }
  }

  /**
   * Moves the playlist cursor to index, hands the playlist to the service and sends it a play
   * intent carrying that index.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      // The cursor moves even when no item is found below.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is looked up through the adapter, so nothing plays until refreshAdapter has set
    // one.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                     this, audioService.getClass());
      playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Dropped so the next setTrackTitle looks the view up again.
      trackTitleView = null;

      // audioService can stay set while unbound, since onServiceDisconnected and onStop clear only
      // the flags; the play intent is then reused to bind, and onServiceConnected refreshes the
      // controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  /**
   * The pause button shows only when the service reports playing and holds this screen's playlist;
   * otherwise the play button shows, so once both are found exactly one is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean show = isPlaying && isPlaybackActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // If permission was granted, proceed with the pending action
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // requestCode is the type stored by ensureStoragePermission; a grant runs the matching action
    // for the stored track, and a denial does nothing further.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_NOTIFICATION_PERMISSION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_ALARM_PERMISSION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Cleared in every case, including codes passed on to the base class.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  private boolean canWriteSettings() {
    // WRITE_SETTINGS needs the user's approval only from Android M on; earlier releases report
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Shows an explanation first; OK opens the system screen for this package, and onActivityResult
   * continues with the storage check if access was given.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingPermissionType = type;
    pendingPermissionTrack = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.prinerel.lagunarutolengkapmp3"));
            Audio451897.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    },
                      new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    // -1 means no swatch color, and the control bar keeps its background.
    if (bodyColor != -1) {
      toolbarColor = bodyColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleColor);
  }

  /**
   * Tints the playback controls with activeColor and the mode indicators with inactiveColor. color
   * -1 reads the text color of the toolbar theme; if that attribute resolves to 0, activeColor
   * keeps its previous value. inactiveColor comes from activeColor through the same theme, or
   * equals it when no theme is found.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int styleResId = ThemeUtils.resolveResourceId(this,
                                                   R.attr.toolbar_theme);
      if (styleResId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, styleResId));
      }
    }
    else {
      activeColor = color;
    }

    inactiveColor = activeColor;
    int styleResId = ThemeUtils.resolveResourceId(this,
                                                 R.attr.toolbar_theme);
    if (styleResId != 0) {
      inactiveColor = ThemeUtils.getInactiveTextColor(ThemeUtils.obtainTheme(this, styleResId),
                                                activeColor);
    }

    ImageView button;
    button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text;
    text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Indicators start in inactiveColor; updateModeIndicators recolors them by mode.
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  // Set the selected item as a ringtone, notification sound, or alarm sound
  // Start an intent service to do the work in the background
  private void setAsRingtone(int position, int ringtoneType) {
    // Checks run in order: external storage mounted, playlist present, valid item, not a live
    // stream and, for ringtones, a phone radio; the first failure shows a toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // An invalid position gives a null item and the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG)
              .show();
            return;
          }
          // Devices without a phone radio may still set notification and alarm sounds; only the
          // ringtone type is refused.
          if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG)
              .show();
            return;
          }
          // The work runs in SetRingtoneService with the item, the playlist folder and the
          // RingtoneManager type; its result comes back as a broadcast to SetRingtoneReceiver.
          Intent setRingtoneService = new Intent(this,
                                                 SetRingtoneService.class);
          setRingtoneService.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneService.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneService.putExtra("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneService);
          return;
        }
        Toast.makeText(this,
                       R.string.error_could_not_get_selected_item,
                       Toast.LENGTH_LONG)
          .show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        .show();
      return;
    }
    Toast.makeText(this,
                   getString(R.string.unable_to_set_no_external_storage,
                             getTypeLabel(ringtoneType)),
                   Toast.LENGTH_LONG)
      .show();
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
   * callers pass only these three.
   */
  private String getTypeLabel(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  // Reset the seekbar and elapsed time label
  private void resetSeekBar() {
    // Views are looked up lazily because onStop clears seekBar.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime(INITIAL_TIME);
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  // Stop blinking and show the elapsed time label
  void showTimeLabel() {
    // Does nothing until setCurrentTime has looked the label up.
    if (blinkToggler != null && currentTimeView != null) {
      blinkToggler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void blinkTimeLabel() {
    if (blinkToggler != null) {
      blinkToggler.start();
    }
  }

  private void setTrackTitle(String title) {
    // statusText is kept even when the view is missing, so onSaveInstanceState and refreshControls
    // see the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private static String getEventName() {
    // Returns audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio451897_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static MaterialHelper with the key material.
    return materialHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Every control routes here by view id; play, pause and stop need a known service, while prev
   * and next fall back to moving the local cursor.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service takes this screen's playlist and plays from its current index; 0 is sent
        // only when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
                                   null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service holds this playlist it changes track itself; otherwise only the local
      // cursor moves and the list redraws, without starting playback.
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
                                   null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }
      }
    }

    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      Playlist.PlaylistMode mode = getShuffleMode();
      if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
      }
    }
  }


  /**
   * True when a service reference and a playlist exist and the playlist isSameAs the service's,
   * whether it is playing, paused or stopped.
   */
  private boolean isPlaybackActive() {
    boolean playerMatches =
      audioService != null && playlist != null
      ? playlist.isSameAs(audioService.getPlaylist())
      : false;
    return playerMatches;
  }

  /**
   * A missing TelephonyManager is taken as phone capable; otherwise PHONE_TYPE_NONE means no phone
   * radio.
   */
  private boolean isPhoneCapable() {
    TelephonyManager tm =
      (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    boolean phone = true;
    if (tm != null) {
      phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return phone;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position on every pause so refreshAdapter can restore it.
    savePlaybackState();
    retainingInstance = false;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // First fully visible row, or 0 when none is fully visible and the call returns -1.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      int listPosition = firstVisible != -1 ? firstVisible : 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
          if (playlist != null) {
            // The playlist's player state name and current index go into the same file.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before this menu existed starts now that refreshMenuItem is set.
      if (refreshAnimating)
      {
        showRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // Shows refresh progress on the menu item, or remembers to do so once the item exists
  void showRefreshSpinner() {
    // Example: called from onCreate before the menu exists, refreshMenuItem is null, so
    // refreshAnimating becomes true and onCreateOptionsMenu starts the spinner later; with the
    // item present the flag becomes false and the action view expands at once.
    refreshAnimating = refreshMenuItem == null;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Collapses the action view and clears the deferred flag, so a recreated menu does not start the
   * spinner again.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Returning from the write system settings permission screen
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      // The result code is not used; the outcome is read from canWriteSettings, and granted access
      // continues to the storage check with the stored type and track.
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      // handled stays false for the shuffle entries, so the item is also passed to the base class.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      }
      case R.id.share: {
        String message = "";
        // A prepared service supplies the now playing text, unless it equals the no_track string,
        // followed by the item's URI when it has a link.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, title);
            }
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.hasLink()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += playingItem.uri;
          }
        }
        else {
          // Without a prepared service the text comes from the current item of this playlist.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            message = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        // With nothing found, the share names the app instead.
        if (message.length() == 0) {
          String appName = AppTheme.getAppName(this, themeColor);
          message = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        // Repeat entries act only when a playlist exists; otherwise handled stays false and the
        // base class gets the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track,
                       Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the list position first, then asks the playlist manager to expand again.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  // Check the submenu items that match the current repeat and shuffle modes
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.PlaylistMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int id = mode == Playlist.PlaylistMode.SEQUENTIAL
                         ? R.id.shuffle_mode_off
                         : R.id.shuffle_mode_on;
        MenuItem submenuItem = submenu.findItem(id);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any unlisted mode check repeat_mode_off.
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem submenuItem = submenu.findItem(id);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Views are filled only while the flag says the dialog is meant to be open.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            // A null or empty title falls back to the track_has_no_title string.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                              ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View header = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView detail = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each section (artist, album, year, shoutcast, description) shows its heading, divider
          // and text only when its text is non-empty, and hides all three otherwise.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (header != null)
              header.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (detail != null) {
              detail.setText(trackInfoArtist);
              detail.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (header != null)
              header.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (detail != null) {
              detail.setVisibility(View.GONE);
            }
          }
          header = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          detail = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (header != null)
              header.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (detail != null) {
              detail.setText(trackInfoAlbum);
              detail.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (header != null)
              header.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (detail != null) {
              detail.setVisibility(View.GONE);
            }
          }
          header = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          detail = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (header != null)
              header.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (detail != null) {
              detail.setText(trackInfoYear);
              detail.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (header != null)
              header.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (detail != null) {
              detail.setVisibility(View.GONE);
            }
          }
          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          detail = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (header != null)
              header.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (detail != null) {
              detail.setText(trackInfoShoutcast);
              detail.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (header != null)
              header.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (detail != null) {
              detail.setVisibility(View.GONE);
            }
          }
          header = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          detail = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (header != null)
              header.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (detail != null) {
              detail.setText(trackInfoDescription);
              detail.setVisibility(View.VISIBLE);
              // The offset is applied in a posted runnable so it runs after layout, when the
              // ScrollView has its content; it is restored only in this description branch.
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (header != null)
              header.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (detail != null) {
              detail.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live items fetch remote info, but only when the URI differs from lastBadUri; otherwise the
      // dialog shows the title alone. Local assets are read through an AssetFileDescriptor. Any
      // other source uses HttpTrackInfoTask. Each task's onTrackData leads to showTrackInfo.
      if (pendingTrack != null) {
        final AudioItem item = pendingTrack;
        if (item.trackType.isLiveStream()) {
          if (isNewUri(item.uri)) {
            pendingTrack = item;

            MetadataTask.Callback listener =
              new MetadataTask.Callback() {
              @Override
              public void onTrackData(TrackData trackData) {
                showTrackInfo(item, trackData);
              }
              @Override
              public void onCancelled() {
              }
              @Override
              public void onError(Throwable error) {
                showTrackInfoError(R.string.error_getting_track_info);
              }
            };

            // The fetch runs asynchronously; the progress dialog stays up until a callback posts
            // its removal or the user cancels it.
            currentTask = new ShoutcastFetchTask(listener);
            ((ShoutcastFetchTask)currentTask).execute(item.uri);
          }
          else {
            showTrackInfo(item, TrackData.empty());
          }
        }
        else {
          // Get file info (duration, bit rate)
          this.pendingTrack = item;

          MetadataTask.Callback listener =
            new MetadataTask.Callback() {
            @Override
            public void onTrackData(TrackData trackData) {
              showTrackInfo(item, trackData);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Throwable error) {
              showTrackInfoError(R.string.file_info_read_error);
            }

          };
          if (item.isAsset()) {
            currentTask = new AssetInfoTask(listener);
            try {
              String uri = item.uri;
              // Asset paths are relative to the playlist folder when one is set: folder music with
              // uri a.mp3 opens music/a.mp3.
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              ((AssetInfoTask)currentTask).execute(afd);
            }
            catch(IOException ioe) {
              // openFd failed before any task ran, so the fetch state is cleared here and the
              // error is shown much as showTrackInfoError does.
              ioe.printStackTrace();
              currentTask = null;
              pendingTrack = null;

              // Close the progress dialog and report the read error
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    DialogInterface.OnClickListener listener =
                      new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }

                    };
                    AlertDialog alertDialog = new AlertDialog.Builder(Audio451897.this)
                      .setTitle(R.string.metadata_error_title)
                      .setMessage(R.string.file_info_read_error)
                      .setPositiveButton(android.R.string.ok, listener)
                      .create();
                    alertDialog.show();
                  }
                });
              }
            }
          }
          else {
            currentTask = new HttpTrackInfoTask(listener);
            ((HttpTrackInfoTask)currentTask).execute(item.uri);
          }
        }
      }
      else {
        // Close the progress dialog and report the read error
        if (handler != null) {
          // Reached when the progress dialog is prepared without a pendingTrack.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              };
              AlertDialog alertDialog = new AlertDialog.Builder(Audio451897.this)
                .setTitle(R.string.metadata_error_title)
                .setMessage(R.string.file_info_read_error)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
              alertDialog.show();
            }
          });
        }
      }
    }
  }

  // Builds the "listening to" text for an audio item
  private String buildNowPlayingText(AudioItem item) {
    boolean hasAlbum = false;
    boolean hasArtist = false;
    boolean hasYear = false;
    String text = "";

    // Example: title Song, album Best, no artist, year 1999 gives Song (Best, 1999); only an
    // artist gives Song (Artist); no details gives Song. The URI follows after a space when the
    // item has a link.
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        hasAlbum = album != null && album.length() > 0;
        hasArtist = artist != null && artist.length() > 0;
        hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        else {
          text = title;
        }
        if (item.hasLink()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
      else {
        // Without a title only the URI is used, without the link check; a null item leaves the
        // text empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Every result, even an empty one, is wrapped in the listening_to format string.
    text = getString(R.string.listening_to, text);
    return text;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    AudioItem selectedItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          menu.setHeaderTitle(selectedItem.title);
          // Group 6: track info
          menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its switch and a phone radio; notification and alarm need
        // only their switch.
        if (ringtoneEnabled) {
          if (isPhoneCapable()) {
            menu.add(REQUEST_RINGTONE_PERMISSION,
                     position, Menu.NONE, R.string.audio_context_menu_ringtone);
          }
        }

        if (notificationEnabled) {
          menu.add(REQUEST_NOTIFICATION_PERMISSION,
                   position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(REQUEST_ALARM_PERMISSION,
                   position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          // Group 4: share
          menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The position comes back as the item id, and the action as the group id.
    int position = menuItem.getItemId();
    if (position != -1) {
      int groupId = menuItem.getGroupId();
      // Group 6 is handled in the else branch below; all other groups go through the switch.
      if (groupId != 6) {
        Intent intent = null;
        AudioItem item = null;
        switch (groupId) {
          case REQUEST_RINGTONE_PERMISSION:
            if (ringtoneEnabled) {
              // System settings access comes first, then storage permission; either may finish
              // later in onActivityResult or onRequestPermissionsResult.
              if (canWriteSettings()) {
                ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                return true;
              }
              else {
                requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                return true;
              }
            }
            break;
          case REQUEST_NOTIFICATION_PERMISSION:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                return true;
              }
              else {
                requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                return true;
              }
            }
            break;
          case REQUEST_ALARM_PERMISSION: {
            if (alarmEnabled) {
              if (canWriteSettings()) {
                ensureStoragePermission(REQUEST_ALARM_PERMISSION, position);
                return true;
              }
              else {
                requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                return true;
              }
            }
            break;
          }
          // Share track
          case 4: {
            if (shareEnabled) {
              if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                  String message = buildNowPlayingText(item);
                  if (message.length() == 0) {
                    String appName = AppTheme.getAppName(this, themeColor);
                    message = getString(R.string.listening_to, appName);
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, message);
                }
                else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          }
          // Download, then play
          case 11: {
            if (playlist != null) {
              item = playlist.getItem(position);
              if (item != null && item.isDownloadable()
                  && !item.trackType.isLiveStream()) {
                // Fresh request codes keep each PendingIntent distinct, since PendingIntent
                // matching ignores extras and equal intents with equal codes would yield the same
                // one.
                int actionId = RequestIdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;

                // The play intent carries the track index, player type, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist file.
                Intent playIntent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.PLAY", null,
                                               this, AudioService.class);
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio451897_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.TITLE", title);
                }
                Intent loadIntent = Audio451897_PlaylistManager.buildLoadIntent(this, stateFileName);
                playIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             RequestIdGenerator.next(),
                                                             loadIntent,
                                                             0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                                                        actionId, playIntent, 0);
                if (autoPlayIntent != null) {
                  // A connected cache service gets the request directly; otherwise a DOWNLOAD
                  // intent with AUTOPLAY true starts the service with the same pending play
                  // intent.
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(item.uri, false,
                                                   true, autoPlayIntent);
                  }
                  else {
                    Intent cacheIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(cacheIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                else {
                  Toast.makeText(this,
                                 R.string.error_unable_to_start_audio_service,
                                 Toast.LENGTH_LONG)
                    .show();
                  return true;
                }
              }
            }
            break;
          }
          // Download
          case 12: {
            if (playlist != null) {
              item = playlist.getItem(position);
              if (item != null && item.isDownloadable()
                && !item.trackType.isLiveStream()) {
                if (audioCacheService != null) {
                  // Plain download: the same routing as above, without auto play.
                  audioCacheService.queueDownload(item.uri);
                  return true;
                }
                else {
                  Intent cacheIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", item.uri);
                  cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                  return true;
                }
              }
            }
            break;
          }
          // Cancel download
          case 13: {
            // Cancelling needs the connected cache service; without it the choice falls through.
            if (playlist != null && audioCacheService != null) {
              item = playlist.getItem(position);
              if (item != null) {
                audioCacheService.cancelDownload(item.uri);
                return true;
              }
            }
            break;
          }
          // Play
          case 14:
          case 15: {
            // Groups 14 and 15 both start playback of the row.
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // Pause
          case 16: {
            if (audioService != null) {
              // Pause, and stop below, act only when the service is playing this playlist and
              // isCurrentIndex accepts the position.
              if (isPlaybackActive() && playlist.isCurrentIndex(position)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
              }
            }
            break;
          }
          // Stop
          case 17: {
            if (audioService != null) {
              if (isPlaybackActive() && playlist.isCurrentIndex(position)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                startService(stopIntent);
                return true;
              }
            }
            break;
          }
          // Play from the beginning
          case 18: {
            if (audioService != null && playlist != null) {
              boolean didSomething = false;
              // If the service plays this row it seeks to 0 and the cached progress is reset;
              // otherwise only the cached progress is reset, which needs the cache service.
              if (isPlaybackActive() && playlist.isCurrentIndex(position)) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(position), 0);
                }
                didSomething = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                didSomething = true;
              }
              if (didSomething) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          }
          // Remove download
          case 19: {
            if (playlist != null) {
              item = playlist.getItem(position);
              if (item != null) {
                if (audioCacheService != null) {
                  // Deletes directly when connected, else through a DELETE intent to the cache
                  // service.
                  audioCacheService.deleteCachedFile(item.uri);
                  return true;
                }
                else {
                  Intent cacheIntent = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCache.action.DELETE", null,
                                                  getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FROM_URI", item.uri);
                  startService(cacheIntent);
                  return true;
                }
              }
            }
            break;
          }
          default:
            // Unknown groups go to the base class; a case that breaks out of the switch still
            // reaches the return true below.
            return super.onContextItemSelected(menuItem);
        }
      }
      else if (playlist != null) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          item.trackType.isLiveStream();
          // The item becomes pendingTrack and the progress dialog is shown; onPrepareDialog then
          // picks the fetch for it.
          pendingTrack = item;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Seeds the manager with a playlist built without tracks that carries the path, source, modes
   * and owner, then sends the four track resource ids for the manager to use. SAVE_AFTER_EXPANDING
   * and the file name go along, and the result arrives as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {

    Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(),
                               Audio451897_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
      new Playlist.PlaylistExpander(this);
    builder.path = playlistKey;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.mode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();
    // The static setter is how the seed playlist reaches the manager; the intent carries only ids
    // and flags.
    Audio451897_PlaylistManager.setCurrentPlaylist(builder.build());
    // Provide PlaylistManager with the track resources
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio451897_track_files);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio451897_track_titles);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio451897_track_descriptions);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio451897_track_types);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", stateFileName);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshSpinner();
  }

  /**
   * Preferences win, with OFF as the stored default; the playlist, service or OFF fallback is used
   * only when getPrefs yields null. valueOf throws IllegalArgumentException for a stored name that
   * is not a constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = prefs != null
                                        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                                                      Playlist.RepeatMode.OFF.name()))
                                        : null;
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.PlaylistMode shuffleMode =
      prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                   Playlist.PlaylistMode.SEQUENTIAL.name()))
        : null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.mode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getPlaylistMode();
      }
      else {
        shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while a configuration change retains state, and cleared in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The save is skipped while the manager is already saving or expanding.
      if (!Audio451897_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding is reset with serviceBound, so the next onStart binds again. A binding still
    // waiting for its connection, or left by a disconnected service, is undone too.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so lookups after a restart find the views again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  // Save playlist contents to a file
  private void savePlaylist() {
    Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.action.SAVE",
                               null, this, Audio451897_PlaylistManager.class);
    intent.putExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.FILENAME", stateFileName);
    // The playlist object itself goes through the manager's static setter; the intent names only
    // the file.
    Audio451897_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reread on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Audio Service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the START
      // action and player type 0.
      Intent intent = new Intent("com.prinerel.lagunarutolengkapmp3.audio.action.START", null,
                                 this, AudioService.class);
      intent.putExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when the field is null, and onStop unregisters and clears
    // all three, so none is registered twice.
    if (audioReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Listen for service broadcasts
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Refreshes at once with whatever service reference is left; onServiceConnected refreshes
    // again once bound.
    refreshControls();
  }

  /**
   * Brings seek bar, times, title and buttons in line with the service when it holds this
   * playlist, or resets them to the no-track state otherwise.
   */
  void refreshControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaybackActive()) {
        seekBar.setEnabled(true);
        // Before the service is prepared, the bar is enabled but kept at 0.
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is replaced only when the view was dropped, no title is stored, or it still
          // shows no_track, so an error message set by a broadcast survives a refresh.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String timeStamp = TimeFormat.format(position);
            setCurrentTime(timeStamp);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime(INITIAL_TIME);
          }
          duration = audioService.getDuration();
          // A duration of -1 shows 0:00.
          String totalTimeText = duration != -1 ? TimeFormat.format(duration) : INITIAL_TIME;
          setTotalTime(totalTimeText);
          if (audioService.isPlaying()) {
            // Starts the per-second progress loop, which stops itself once playback ends.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A user drag seeks only when the service holds this playlist, but the elapsed label
        // follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaybackActive()) {
                audioService.seekTo(progress);
              }
              String timeStamp = TimeFormat.format(progress);
              setCurrentTime(timeStamp);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // Not this playlist: everything is reset to the no-track state and the list redraws.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime(INITIAL_TIME);
        setTotalTime(INITIAL_TIME);
        setTrackTitle(getString(R.string.no_track));
        showTimeLabel();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    // For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
    // reloads the file with a 86400000 ms max age, and other states do nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio451897_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels any running fetch and drops the fetch item and service reference before the base
    // class tears down.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }

    pendingTrack = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAds(this,
                    (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void setContentView() {
    // Supplies the audio_main layout that holds the views looked up throughout this class.
    setContentView(R.layout.audio_main);
  }

  // True if the cached file with the given name exists
  private boolean isCachedFileAvailable(String filename) {
    // False when the cache service is not connected or the name is null or empty; otherwise checks
    // that the file at getCachePath exists.
    return audioCacheService != null && filename != null && filename.length() > 0
           && new File(audioCacheService.getCachePath(filename)).exists();
  }

  /**
   * Turns local broadcasts from the audio service into UI updates; every broadcast is ignored
   * while isPlaybackActive is false.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaybackActive()) {
        return;
      }

      if ("com.prinerel.lagunarutolengkapmp3.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.STATE");
        intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state)) {
          case Preparing: {
            // Preparing shows the pause button and a steady 0:00 label while the new track loads.
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            showTimeLabel();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime(INITIAL_TIME);
            break;
          }
          case Stopped: {
            // Stopped resets the bar and ends blinking; the title is cleared only if it is not
            // already no_track.
            resetSeekBar();
            updatePlayPauseButtons(false);
            showTimeLabel();
            if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // Playing rereads duration, position and title and restarts the progress loop through
            // refreshControls.
            refreshControls();
            updatePlayPauseButtons(true);
            showTimeLabel();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // Paused blinks the elapsed label until a later state calls showTimeLabel.
            blinkTimeLabel();
            break;
          }
          default:
            break;
        }
        // The list redraws on every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.prinerel.lagunarutolengkapmp3.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position defaults to 0 when the extra is missing.
          int seekPosition = intent.getIntExtra("com.prinerel.lagunarutolengkapmp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String timeStamp = TimeFormat.format(seekPosition);
          setCurrentTime(timeStamp);
        }
      }
      else if ("com.prinerel.lagunarutolengkapmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while the service is stopped, a non-empty text blanks a title
        // that is not already no_track instead of showing it.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
          if (statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.prinerel.lagunarutolengkapmp3.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.prinerel.lagunarutolengkapmp3.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The error message takes the title's place until the next title update.
          setTrackTitle(errorMessage);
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
   * Takes the playlist manager's results and swaps in the new playlist, keeping the user's modes
   * and the service's position.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Push the loaded playlist to the service only if the service has no playlist or the same one
        boolean updatePlaylist = audioService != null;
        // Computed before the field is replaced below, so it compares the service with the old
        // playlist.
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            updatePlaylist = servicePlaylist.isSameAs(playlist);
          }
        }

        // Keep the user's shuffle and repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio451897_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;

          // Merging runs before refreshAdapter, so the auto play test there sees the playlist the
          // service now holds.
          mergePlaylistIntoService(playlist);
          refreshAdapter();

          updateModeIndicators();

          // Write reloaded playlist to a file
          savePlaylist();

          // Only a service that had no playlist, or the old one, is handed the new playlist again
          // here.
          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          refreshControls();
          if (audioService != null && isPlaybackActive()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            blinkTimeLabel();
          }
        }
      }
      else if ("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was loaded, so a fresh expansion starts.
        expandPlaylist();
      }
      else if ("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updatePlaylist = audioService != null;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            updatePlaylist = servicePlaylist.isSameAs(playlist);
          }
        }

        // Get the user's shuffle and repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio451897_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;

          mergePlaylistIntoService(playlist);
          refreshAdapter();

          updateModeIndicators();

          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The spinner stops after an expansion whether or not a playlist was delivered.
        hideRefreshSpinner();
      }
      else if ("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.prinerel.lagunarutolengkapmp3.Audio451897.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only an expansion error changes the UI, by stopping the spinner; valueOf throws for an
          // unknown status name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.prinerel.lagunarutolengkapmp3.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Brings the cache state of the playlist items up to date
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Brings cache flags in line with files on disk and with the player. A pinned item loses its
     * pin unless the cache is usable with the file present. A downloaded unpinned item is pinned if
     * the file is present in a usable cache, or reset to NONE. The loop checks isCancelled before each item.
     */
    @Override
    protected Object doInBackground(Object... arguments) {
      boolean updated = false;
      // Runs on a background thread and reads the activity's playlist and service fields directly.
      if (playlist != null && audioCacheService != null) {
        boolean cacheUsable = NetworkUtils.isCacheUsable();
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
          // The service's current item counts only when the service holds this playlist; otherwise
          // AudioItem.empty() is compared instead.
          AudioItem audioItem = playlistMatches
                                  ? audioService.getCurrentItem()
                                  : AudioItem.empty();
          int size = playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              String key = item.uri;
              boolean currentItem = item.isSameItem(audioItem);
              if (audioCacheService.hasCacheEntry(key)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                if (cacheItem.downloaded) {
                  boolean downloaded = cacheUsable && isCachedFileAvailable(cacheItem.fileName);
                  if (!downloaded) {
                    audioCacheService.setItemDownloaded(key, false);
                    updated = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                    boolean downloaded = cacheUsable && isCachedFileAvailable(cacheItem.fileName);
                    if (downloaded) {
                      audioCacheService.setItemDownloaded(key, true);
                    }
                    else {
                      audioCacheService.setItemState(key, CacheItem.State.NONE);
                    }
                    updated = true;
                  }
                }
                CacheItem.State state = cacheItem.state;
                // With auto download on, queued downloadable non-live items are queued again with
                // the cache service; otherwise a PLAYING or STREAMING flag on an item that is not
                // the service's current one becomes STOPPED.
                if (autoDownload && state == CacheItem.State.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    audioCacheService.queueDownload(item.uri);
                  }
                }
                else {
                  if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                    if (!playlistMatches || !currentItem) {
                      audioCacheService.setItemState(key, CacheItem.State.STOPPED);
                      updated = true;
                    }
                  }
                }
              }
              // The service's current item gets STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped service leaves it as it is.
              if (playlistMatches && currentItem) {
                CacheItem.State state;
                if (audioService.isPlaying()) {
                  state = audioService.isStreaming()
                                                ? CacheItem.State.STREAMING
                                                : CacheItem.State.PLAYING;
                }
                else {
                  if (audioService.isPaused()) {
                    state = CacheItem.State.PAUSED;
                  }
                  else  {
                    continue;
                  }
                }
                audioCacheService.setItemState(key, state);
                updated = true;
              }
            }
          }
        }
        else {
          // No service: only downloaded flags are reconciled, and continue skips items that needed
          // no change, so updated reflects real changes.
          int size = playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              String key = item.uri;
              if (audioCacheService.hasCacheEntry(key)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                if (cacheItem.downloaded) {
                  boolean downloaded = cacheUsable && isCachedFileAvailable(cacheItem.fileName);
                  if (!downloaded) {
                    audioCacheService.setItemDownloaded(key, false);
                  }
                  else {
                    continue;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                    boolean downloaded = cacheUsable && isCachedFileAvailable(cacheItem.fileName);
                    if (downloaded) {
                      audioCacheService.setItemDownloaded(key, true);
                    }
                    else {
                      audioCacheService.setItemState(key, CacheItem.State.NONE);
                    }
                  }
                  else {
                    continue;
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }
      return new Boolean(updated);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Redraws the list only when something changed and the task was not cancelled.
      boolean updated = ((Boolean)result).booleanValue();
      if (!isCancelled()) {
        if (updated) {
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
