package com.prinerel.lagunarutolengkapmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * Answers from the device's connectivity and storage state. The application context is set once
 * by AudioCacheService.onCreate; before that every check answers false.
 */
public final class NetworkUtils
{
    private static Context context;


    private NetworkUtils()
    {
    }


    static void init(Context context)
    {
        NetworkUtils.context = context.getApplicationContext();
    }


    private static NetworkInfo getActiveNetworkInfo()
    {
        if (context == null)
        {
            return null;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }


    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable()
    {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * True when queued downloads may start on their own: the device is connected through a
     * network that is not metered, such as Wi-Fi.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }


    /**
     * The folder cached tracks are downloaded to: on external storage while it is mounted,
     * otherwise in the app's internal files.
     */
    static File getCacheDirectory()
    {
        File directory = context.getExternalFilesDir(null);

        if (directory == null)
        {
            directory = context.getFilesDir();
        }

        return new File(directory, "audio_cache");
    }


    /**
     * True when the cache folder exists, or can be made, and can be written to.
     */
    public static boolean isCacheUsable()
    {
        if (context == null)
        {
            return false;
        }

        File directory = getCacheDirectory();
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }
}
