package com.prinerel.lagunarutolengkapmp3;

/**
 * Told of each status change of a cache entry.
 */
public interface Listener
{
    void onStatusChanged(String fromUri, CacheItem.State state);
}
