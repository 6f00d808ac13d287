/*
 * Each request runs on the worker thread: it looks up the registered map, writes every record as
 * one tab-separated line through AtomicFile, and broadcasts the outcome locally with the file
 * name. The service enters the foreground as soon as it is created, with the notification built
 * here, which AudioCacheUpdater also uses. write is static and synchronized on the class, the same
 * lock AudioCacheUpdater holds around its read, change and write.
 */
package com.mivorio.dev781143.app1015996;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to that file in app storage (the format
 * AudioCacheLoader reads) and answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    /** The notification shown while the cache file is written; channel made by AudioCacheService. */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // The default, kept when no map is registered under the file name.
        String result = "CANCELLED";
        if(map != null)
        {
            try
            {
                write(this, file, map);
                result = "SAVED";
            }
            catch(IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast." + result);
        reply.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Replaces the file at once; one writer at a time (the updater writes too). */
    static synchronized void write(Context context, String file, AudioCacheMap map) throws IOException
    {
        AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(file));
        // startWrite writes a new file and keeps the previous one as a backup until finishWrite.
        FileOutputStream out = atomicFile.startWrite();
        try
        {
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            // Iteration over a ConcurrentHashMap is weakly consistent: records changed during the
            // write may or may not appear in it.
            for(Map.Entry<String, CacheItem> entry : map.entrySet())
            {
                CacheItem item = entry.getValue();
                // For example, key, DOWNLOADED, true, a file name and 100, separated by tabs and
                // ending in a newline.
                writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.downloaded + "\t"
                        + item.fileName + "\t" + item.progress + "\n");
            }
            // The writer buffers characters, so it is flushed before finishWrite syncs and closes
            // the stream. The writer itself is never closed.
            writer.flush();
            atomicFile.finishWrite(out);
        }
        catch(IOException e)
        {
            // failWrite drops the partial file and leaves the previous contents in place. The
            // exception is then rethrown so the caller reports ERROR.
            atomicFile.failWrite(out);
            throw e;
        }
    }
}
