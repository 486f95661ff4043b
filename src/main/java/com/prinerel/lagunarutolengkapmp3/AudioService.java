package com.prinerel.lagunarutolengkapmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service, started and bound by the audio screens. It plays the current track
 * of its playlist with MediaPlayer (assets from the playlist's asset folder, anything else from
 * its http uri), moves on when a track completes as the playlist's modes say, and reports its
 * state through local broadcasts. A notification shows while it prepares or plays.
 * <p>
 * Actions: START (nothing more than being started), PLAY (extra TRACK_INDEX; with a PLAYLIST_ID
 * other than its playlist's and a PLAYLIST_LOAD_INTENT, it first has that playlist loaded), PAUSE,
 * STOP, NEXT, PREVIOUS. Every action may carry PLAYER_TYPE, which is sent back with each state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.prinerel.lagunarutolengkapmp3.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the managers' static hooks; null when none runs.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; used once.
     */
    public int resumePosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    // ****************************** Manager hooks *******************************

    /**
     * Called by the playlist managers, on their worker thread, when they have loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    /**
     * Called by the playlist managers, on their worker thread, when they have expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist a PLAY waits for is taken and played. A new copy of the playlist being played
     * replaces it, keeping the modes and the track being played; a copy without that track is
     * not taken while the track plays or is paused.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (newPlaylist != playlist && newPlaylist.isSameAs(playlist)) {
            int index = (currentItem != null) ? newPlaylist.indexOf(currentItem) : -1;
            if (index == -1 && currentItem != null) {
                index = newPlaylist.indexOf(currentItem.uri);
            }
            if (index == -1 && state != PlayerState.Stopped) {
                return;
            }
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.mode = playlist.mode;
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    // ****************************** Members for the screens *******************************

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track last given to the player, or null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * The title of the current track (its uri when it has none), or "" with no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /**
     * A track is prepared, so its duration and position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The position in the current track in milliseconds, or -1 with no prepared track.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in milliseconds, or -1 with no prepared track.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * The current track comes over http rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasLink();
    }

    public void seekTo(int msecs) {
        if (prepared) {
            player.seekTo(msecs);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, msecs);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Whether playback paused by another app taking the audio for a while resumes when it is
     * given back.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    // ****************************** Service *******************************

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Another playlist's track: its manager loads the playlist and hands it over
                    // through onPlaylistLoaded.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                        broadcastError(e.toString());
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
                stopSelf();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    startTrack(playlist.getCurrentItem());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    startTrack(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        instance = null;
        super.onDestroy();
    }

    // ****************************** Playback *******************************

    /**
     * Plays the track at index, or with an invalid index the playlist's current track (the first
     * in play order when it has none). The track already playing goes on; a paused one resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item.isSameItem(currentItem) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                requestAudioFocus();
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /**
     * Loads item into a new player and prepares it; onPrepared starts it. A null item stops.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
            requestAudioFocus();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.audio_service_error, getNowPlayingText()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        startTrack(playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String text = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.audio_service_error, text));
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            autoResume = false;
        } else if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Records and broadcasts the new state; the notification shows while preparing or playing.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            startForeground(R.id.audio_service_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shows the track; a tap opens the screen that owns the playlist.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
