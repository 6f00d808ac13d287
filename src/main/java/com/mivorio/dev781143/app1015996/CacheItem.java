/*
 * A mutable record whose public fields callers read and write directly; empty() gives one in its
 * default state: NONE, not downloaded, an empty file name and progress 0.
 */
package com.mivorio.dev781143.app1015996;

/**
 * One record of the audio cache, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    /** True while the downloaded file is present. */
    public boolean downloaded;
    /** Name of the downloaded file inside the cache directory, "" when none. */
    public String fileName = "";
    /** Stored playback position. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
