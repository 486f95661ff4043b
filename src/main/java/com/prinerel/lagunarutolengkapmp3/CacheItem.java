package com.prinerel.lagunarutolengkapmp3;

/**
 * The cache entry for one URI, kept by AudioCacheMap: its state, the name of its file in the
 * cache folder, whether that file has been downloaded, and the playback position.
 */
public class CacheItem
{
    public enum State
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public State state = State.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress;


    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
