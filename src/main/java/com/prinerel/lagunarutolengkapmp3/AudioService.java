package com.prinerel.lagunarutolengkapmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service, started and bound by the audio screens.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Called by the playlist managers when they have loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers when they have expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
