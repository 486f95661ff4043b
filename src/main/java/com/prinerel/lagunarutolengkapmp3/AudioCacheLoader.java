package com.prinerel.lagunarutolengkapmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService.putCacheMap under the
 * file's name, then broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE as they were asked for.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", false);
        String result;

        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }

        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }

        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.prinerel.lagunarutolengkapmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prinerel.lagunarutolengkapmp3.extra.FILENAME", filename);
        broadcast.putExtra("com.prinerel.lagunarutolengkapmp3.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
