/*
 * Declares the calls on a cache of audio files whose entries are keyed by source URI. They cover
 * queueing and cancelling downloads, updating an entry's state, progress and downloaded flag,
 * deleting its file, and looking up its entry and path.
 */
package com.prinerel.lagunarutolengkapmp3;

/**
 * The cache operations AudioCacheService offers its bound clients. Entries are keyed by URI.
 */
public interface AudioCacheApi
{
    boolean queueDownload(String fromUri);

    void setCurrentFile(String filename);

    void mergeCacheFile(String filename);

    void setItemProgress(String fromUri, int progress);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemDownloaded(String fromUri, boolean downloaded);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasCacheEntry(String fromUri);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);
}
