/*
 * Callback for cache item status changes, given the item's key.
 */
package com.mivorio.dev781143.app1015996;

/**
 * Told by AudioCacheMap of every status change of an item.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
