/*
 * The cache operations a bound client calls: per-key status, progress and flag updates, starting
 * and cancelling downloads, preloading a file, and lookup and deletion of records.
 */
package com.mivorio.dev781143.app1015996;

/**
 * What AudioCacheService offers its clients, bound through ServiceBinder.
 */
public interface AudioCacheApi
{
    void setCurrentFile(String file);

    void setProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    void preload(String file);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean containsItem(String key);

    String getFilePath(String fileName);

    boolean deleteItem(String key);
}
