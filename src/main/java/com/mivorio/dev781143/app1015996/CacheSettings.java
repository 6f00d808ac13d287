/*
 * Both checks read the external storage state on every call, so a card that is removed or
 * remounted read-only is noticed at once: read-only storage passes isStorageReadable but fails
 * isStorageAvailable.
 */
package com.mivorio.dev781143.app1015996;

import android.os.Environment;

/**
 * Whether the storage that holds the audio cache (see AudioCacheMap.getDirectory) can be used.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /** True when files can be downloaded into the cache or deleted from it. */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when cached files can be read, so they count as present. */
    public static boolean isStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
