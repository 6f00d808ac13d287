/*
 * Applies one download result to a cache file on the worker thread, in the foreground with the
 * saver's notification. The record is marked DOWNLOADED and cached, given the file name from PATH,
 * and then the whole map is written with AudioCacheSaver.write. A map read from the file is
 * written back but not registered.
 */
package com.mivorio.dev781143.app1015996;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new map) and saves that file; answers SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.KEY");
        String result = "SAVED";
        try
        {
            // Same lock as AudioCacheSaver.write, which re-enters it here, so no save can run
            // between reading the map and writing it.
            synchronized(AudioCacheSaver.class)
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                if(map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.read(this, file);
                    }
                    catch(FileNotFoundException e)
                    {
                        // No file yet: the cache starts with this one record.
                        map = new AudioCacheMap(null);
                    }
                }
                // For a registered map, setStatus may call its status listener on this worker
                // thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.setCached(key, true);
                map.setPath(key, intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.PATH"));
                AudioCacheSaver.write(this, file, map);
            }
        }
        catch(Exception e)
        {
            // Any failure, including a malformed file, becomes ERROR. A failed read leaves the
            // file untouched, and a failed write restores the previous contents.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast." + result);
        // All extras of the request are copied, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
