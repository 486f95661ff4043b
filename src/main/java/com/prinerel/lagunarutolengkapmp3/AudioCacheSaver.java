package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that file, then
 * broadcasts SAVED, or ERROR when no map is registered or the file cannot be written. It is
 * started as a foreground service, so it goes to the foreground at once, on the "audio_cache"
 * channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (cacheMap != null)
        {
            try
            {
                cacheMap.save(this, filename);
                result = "SAVED";
            }

            catch (IOException | IllegalArgumentException e)
            {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
