/*
 * Writes go through itemFor, which adds an empty record the first time a key is set. Reads go
 * through getItem, which never adds one, so looking up an untracked key leaves the map unchanged.
 * Records hold file names only: getPath joins them to getDirectory, and makePath puts new files
 * there too. merge lays a newer map over this one and removes files its records no longer name.
 */
package com.mivorio.dev781143.app1015996;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by track URI. Used from the main thread, the screens'
 * sync tasks and the loader, saver and updater threads, hence concurrent. Downloaded files live in
 * the app's folder on external storage; records keep only their file names.
 */
public class AudioCacheMap extends ConcurrentHashMap<String, CacheItem>
{
    /** Told of deletions of cached files made on behalf of the map. */
    public interface DeleteCallback
    {
        void onDeleted(String key, String toPath, boolean success);
    }

    /** Placeholder that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /** The record for key, created on first use. */
    private CacheItem itemFor(String key)
    {
        // putIfAbsent keeps a record another thread added meanwhile, and get then returns
        // whichever record is in the map.
        putIfAbsent(key, CacheItem.empty());
        return get(key);
    }

    /** Never null: an untracked key gives an empty record. */
    public CacheItem getItem(String key)
    {
        CacheItem item = get(key);
        // The empty record returned here is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key)
    {
        CacheItem item = get(key);
        // An untracked key counts as not cached.
        return item != null && item.downloaded;
    }

    public void setCached(String key, boolean cached)
    {
        itemFor(key).downloaded = cached;
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        // The record changes before the listener hears of it, so a listener reading the map sees
        // the new state. The listener runs on the caller's thread.
        itemFor(key).state = status;
        if(statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    /** Absolute path of key's file, "" when it has none. */
    public String getPath(String key)
    {
        String fileName = getItem(key).fileName;
        // For example, the file name "ab_x.mp3" gives getDirectory() + "/ab_x.mp3", and an empty
        // name gives "".
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** path is a file inside getDirectory(), as makePath gives. */
    public void setPath(String key, String path)
    {
        // Only the last path segment is kept, so a path in another folder is stored as a name
        // inside getDirectory.
        itemFor(key).fileName = new File(path).getName();
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev781143.app1015996/files/audio").getPath();
    }

    /** A file in getDirectory() for uri: its hash, so one per URI, then its last segment. */
    public String makePath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in other's records; they are newer than this map's and win. A file of a replaced record
     * that the newer record no longer names is deleted and the deletion reported.
     */
    public void merge(AudioCacheMap other)
    {
        for(Entry<String, CacheItem> entry : other.entrySet())
        {
            // Taken before put, while the record still names this map's file.
            File old = new File(getPath(entry.getKey()));
            put(entry.getKey(), entry.getValue());
            // For example, when the old record names "a.mp3" and the new one "b.mp3", a.mp3 is
            // deleted if it exists. When the names are the same, or the old record had no file
            // (getPath gives "", which is no file), nothing is deleted.
            if(old.isFile() && !old.getPath().equals(getPath(entry.getKey())))
            {
                boolean deleted = old.delete();
                if(deleteCallback != null)
                    deleteCallback.onDeleted(entry.getKey(), old.getPath(), deleted);
            }
        }
    }
}
