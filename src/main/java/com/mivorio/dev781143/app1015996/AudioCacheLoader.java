/*
 * Handles one request at a time on the IntentService worker thread. It parses the named cache
 * file, hands the resulting map to AudioCacheService.registerMap and broadcasts locally an action
 * whose last segment is the outcome. A missing file is reported apart from every other failure.
 * read is also used by AudioCacheUpdater when no map is registered.
 */
package com.mivorio.dev781143.app1015996;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME from app storage into a new AudioCacheMap, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
        String result;
        try
        {
            // The map is registered only after the whole file has parsed, so a failure registers
            // nothing.
            AudioCacheService.registerMap(file, read(this, file));
            result = "LOADED";
        }
        catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(Exception e)
        {
            // Covers malformed lines too, so one bad record fails the whole file.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast." + result);
        reply.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
        // The flag is copied from the request, false when absent, so the receiver gets back what
        // it asked with.
        reply.putExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The cache file holds one line per record: key, state name, downloaded flag, file name and
     * position, separated by tabs.
     */
    static AudioCacheMap read(Context context, String file) throws Exception
    {
        // Built without a delete callback.
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new AtomicFile(context.getFileStreamPath(file)).openRead(), "UTF-8"));
        try
        {
            String line;
            while((line = reader.readLine()) != null)
            {
                // Limit -1 keeps trailing empty fields. For example, "k\tDOWNLOADED\ttrue\t\t0"
                // gives five fields with an empty file name, which getPath treats as no file.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                // An unknown state name or a non-numeric position throws here and ends the read.
                item.state = CacheItem.Status.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.progress = Integer.parseInt(fields[4]);
                map.put(fields[0], item);
            }
        }
        finally
        {
            // Closed in finally, so the stream is closed even when a line fails to parse.
            reader.close();
        }
        return map;
    }
}
