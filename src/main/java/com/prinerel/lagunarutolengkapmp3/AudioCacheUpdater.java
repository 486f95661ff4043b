package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the file AudioCacheService works on: in the map registered under that name, else in the
 * map read from the file, else in a new one; the map is then written to the file. It broadcasts
 * SAVED, or ERROR when the file cannot be read or written, carrying every extra of the request
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started as a foreground service, so it
 * goes to the foreground at once, on the "audio_cache" channel AudioCacheService creates.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.KEY");
        String path = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.PATH");
        String result;

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheMap.load(this, filename);
                }

                catch (FileNotFoundException e)
                {
                    cacheMap = new AudioCacheMap(null);
                }
            }

            cacheMap.setPath(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            cacheMap.save(this, filename);
            result = "SAVED";
        }

        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
