/*
 * Keeps the in-memory status map of cached audio items for the current cache file and drives the
 * services that download items and read and write cache files. Callers use the AudioCacheApi
 * methods or start intents. Downloads go to FileDownloader, and its broadcasts come back to the
 * receivers here. Those receivers update the map, relay AudioCache broadcasts to the app, and keep
 * activeDownloads and pendingDownloads in step with a foreground notification. Cache files are
 * read by AudioCacheLoader and written by AudioCacheSaver, with maps put into or taken from the
 * static cacheMaps registry around those calls and results matched against loadingFile and
 * savingFile. A download finished for another cache file is handed to AudioCacheUpdater, and the
 * timestamps lastModified, lastSaved and saveStarted decide when a save is due.
 */
package com.mivorio.dev781143.app1015996;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers and lifecycle callbacks share the fields below without locks.
 * LocalBroadcastManager delivers broadcasts sent with sendBroadcast on the main thread, the same
 * thread the service lifecycle callbacks run on.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Each receiver is created and registered in onCreate, then unregistered and set back to null
     * in onDestroy. The null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the cache whose map is in cacheMap. It stays empty until setCurrentFile or a
     * current load selects one. It is the default name for SAVE_CACHE and LOAD_CACHE, the target
     * of saveIfChanged, and what isCurrent is compared with.
     */
    private String currentKey = "";
    /**
     * savingFile and loadingFile hold the file of the save or load in progress, or are empty when
     * none is running. Only results whose FILENAME equals them are acted on. onCreate sets both to
     * empty when it registers the receivers.
     */
    private String savingFile, loadingFile, queuedFile = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose completion this service still has to count. The set is kept null rather than
     * empty: every removal below sets it back to null once the last entry goes, and addPending
     * creates it again.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() that have not yet been seen to end. The foreground
     * notification stays while this is above zero, and each release clamps it at zero before the
     * save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Static registry shared by all instances and by other classes through registerMap and
     * getCacheMap. It is created on first registration. ConcurrentHashMap rejects null values,
     * which is why a null map removes its key instead of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores map under key, or removes key when map is null. A null or empty key is ignored, so
     * nothing is registered while currentKey is still empty.
     */
    public static void registerMap(String key, AudioCacheMap map)
    {
        if(key != null && key.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheMaps != null)
            {
                if(map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything was ever registered, or when nothing
     * is stored under key.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast updates the map when it was sent for the
     * current cache file, as read from AUDIO_CACHE_FILENAME, or when its URI is tracked in the
     * current map. CANCELLED and ERROR also act on URIs that are only pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            String audioCacheKey = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes isCurrent false, so the broadcast is then
            // handled like one for another cache file.
            boolean isCurrent = audioCacheKey != null && audioCacheKey.equals(currentKey);

            if("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
                {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH");
                    // The URI is marked DOWNLOADING and added to pendingDownloads without touching
                    // activeDownloads. The event is then relayed, with its target path, as an
                    // AudioCache DOWNLOADING broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // pendingDownloads is a set, so a URI already added by download() stays a
                    // single entry.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.containsKey(fromUri))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH");
                        // Both the cached flag and the status are set, so the isCached checks in
                        // download and deleteItem see the file from now on.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false))
                        {
                            // The PendingIntent is fired once when AUTOPLAY is set. A
                            // CanceledException means its target is no longer valid, and it is
                            // ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }
                        //only downloads counted by this service release the foreground notification
                        boolean updateNotification = isCurrent || isPending(fromUri);
                        // isPending has to be read before this removal. Otherwise a counted
                        // download would never release activeDownloads.
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Listeners get the DOWNLOADED broadcast before the count is released and
                        // any save is started.
                        broadcastDownloaded(fromUri, path);
                        if(updateNotification)
                        {
                            // Example: two downloads are started, so activeDownloads is 2. The
                            // first DOWNLOADED makes it 1 and the notification stays. The second
                            // makes it 0, which saves the current map if it changed and removes
                            // the foreground notification.
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the notification that startForeground
                                // posted.
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the URI was handled above, so a download started for
                    // another cache file is also recorded in that file. If the URI was tracked
                    // here, the block above already removed it from pendingDownloads, so the
                    // updater's later SAVED finds isPending false and does not count it a second
                    // time.
                    if(!isCurrent)
                    {
                        String audioFile = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH");
                        // All three values have to be present and non-empty. Otherwise nothing is
                        // sent, and a URI that is pending but not tracked in the current map stays
                        // pending.
                        if(audioCacheKey != null && !audioCacheKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && audioFile != null && !audioFile.isEmpty())
                        {
                            //let AudioCacheUpdater mark the item as downloaded in the cache file it belongs to
                            Intent backgroundIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The puts that follow set the cache file name
                            // and add KEY and PATH.
                            if(intent != null)
                                backgroundIntent.putExtras(intent.getExtras());
                            backgroundIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
                            backgroundIntent.putExtra("com.mivorio.dev781143.app1015996.extra.KEY", fromUri);
                            backgroundIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PATH", audioFile);
                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService before that. The updater's results arrive at
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, backgroundIntent);
                        }

                    }
                }
            }
            if("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
                {
                    // Byte counts that are missing default to 0.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev781143.app1015996.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev781143.app1015996.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH");
                    if(path == null)
                        path = "";
                    else
                    {
                        // Only the part after the last '/' is shown, or after the last backslash
                        // if there is no '/'. For example, "/sdcard/cache/track1.mp3" becomes
                        // "track1.mp3". A path with neither separator is shown whole.
                        int i = path.lastIndexOf('/');
                        if(i < 0)
                            i = path.lastIndexOf('\\');
                        if(i >= 0)
                            path = path.substring(i + 1);
                    }
                    // The shared builder is changed in place, so this text and progress remain on
                    // it for later builds. The progress is determinate, with totalBytes as its
                    // maximum.
                    Notification notif = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the same id that download() passed to startForeground updates
                    // the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            if("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                // A pending download of an earlier cache file still releases its count.
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri) || isPending(fromUri)))
                {
                    // The status is written only for URIs of the current file or tracked in the
                    // current map. Unlike ERROR, a cancel sends no AudioCache broadcast of its
                    // own.
                    if(isCurrent || cacheMap.containsKey(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean updateNotification = isCurrent || isPending(fromUri);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if(updateNotification)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                // A pending download of an earlier cache file still releases its count.
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri) || isPending(fromUri)))
                {
                    if(isCurrent || cacheMap.containsKey(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty message is relayed in the FILE extra of the AudioCache ERROR
                    // broadcast. Otherwise sendError sends the same action with an empty FILE.
                    String message = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        sendError();
                    //only downloads counted by this service release the foreground notification
                    boolean updateNotification = isCurrent || isPending(fromUri);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if(updateNotification)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result is ignored unless its FILENAME equals savingFile,
     * so results of an older save, or any that arrive after onDestroy emptied savingFile, change
     * nothing. For each outcome, savingFile is emptied and any queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                if(file != null && file.equals(savingFile))
                {
                    // isModified compares against this, so the cache counts as unchanged until the
                    // next status change after the save started. Only SAVED sets it; after
                    // CANCELLED or ERROR the cache still counts as modified.
                    lastSaved = saveStarted;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Emptying savingFile lets startSaver save this file again.
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        // queuedFile is emptied even when loadFile skips it because the same file
                        // is already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                if(file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                if(file != null && file.equals(savingFile))
                {
                    sendError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks results of preload, which are
     * combined with the current map. Other results apply only to currentKey or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                if(file != null && file.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE", false);
                    // A LOADED result that is neither a merge nor the current file is ignored,
                    // apart from ending its load.
                    if(merge)
                    {
                        // On success the merged map counts as modified, so the next saveIfChanged
                        // writes it under currentKey.
                        if(mergeCacheMap(file))
                        {
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if(file.equals(currentKey))
                    {
                        // selectCache takes the map the load registered under file and merges the
                        // items tracked so far into it. If no map is registered, it creates an
                        // empty one and calls loadFile. That call does nothing while loadingFile
                        // still equals file, because loadingFile is emptied only below.
                        selectCache(file, true);
                        if(file.equals(queuedFile))
                            queuedFile = "";
                        // Setting lastModified after a load makes the combined map due for saving.
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                    else if(file.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                if(file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE", false);
                // A missing preload file is recorded, so preload skips it from then on. For a
                // normal load it counts as an error only when it is the load in progress.
                if(merge)
                    markNotFound(AudioCacheService.this, file);
                else if(file != null && file.equals(loadingFile))
                {
                    sendError();
                    loadingFile = "";
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if(!merge && file != null && file.equals(loadingFile))
                {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    //handles the results of AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Only URIs still in pendingDownloads release activeDownloads. These are downloads for
            // another cache file whose DOWNLOADED left them pending because they were not tracked
            // in the current map.
            if("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.PATH");
                    // Autoplay is read from the updater's broadcast, which got the downloader's
                    // extras copied into its start intent.
                    if(intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }
                    // This is read before the removal below for the same reason as in
                    // FileDownloaderReceiver.
                    boolean updateNotification = isPending(key);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast for every SAVED result with a key, whether or not
                    // the key was pending.
                    broadcastDownloaded(key, path);
                    if(updateNotification)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    // CANCELLED and ERROR from the updater send no broadcast. They only release a
                    // pending count.
                    boolean updateNotification = isPending(key);
                    if(updateNotification)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    boolean updateNotification = isPending(key);
                    if(updateNotification)
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service as its AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * All start at 0, so isModified is false until a status change or load.
     */
    private long lastModified, lastSaved, saveStarted;

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The id "audio_cache" has to match the one
        // getNotificationBuilder uses. Low importance, with badge, lights and vibration off, keeps
        // the download notification quiet and hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
			NotificationChannel ch = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }

        // A null map, or the shared EMPTY instance, is replaced with a new map wired to
        // deleteCallback.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        // statusListener is declared after cacheMap, so it was still null when the field
        // initializer built the map. It is attached here instead.
        cacheMap.statusListener = statusListener;
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, and savingFile and loadingFile are emptied along with them,
        // so results still in flight change nothing.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save started here runs after saverReceiver is gone, so this instance does not see its
        // SAVED result.
        saveIfChanged();
        // The map may stay in the static registry after this service ends, so its callbacks into
        // this instance are detached.
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String intentAction = intent.getAction();
        // START and SET_ITEM only start the service and do nothing else.
        if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.START"))
        {
        }
        else if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentKey. If both are empty, startSaver
            // ignores the request.
            if((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0)
                file = currentKey;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            if(!onlyIfChanged || isModified())
                saveCache(file);
        }
        else if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FILENAME");
            if((file == null || file.length() == 0) && currentKey != null && currentKey.length() > 0)
                file = currentKey;
            // loadFile ignores an empty name and a file that is already loading.
            loadFile(file);
        }
        else if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.SET_ITEM"))
        {
        }
        else if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT");
            // Missing extras default to false and to a null PendingIntent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(intentAction.equals("com.mivorio.dev781143.app1015996.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Saves the current map under currentKey only when isModified is true. It is called when the
     * last counted download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if(isModified())
            startSaver(currentKey, cacheMap);
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences; preload reads this flag. apply writes asynchronously, and this class never sets
     * the flag back to false.
     */
    private static void markNotFound(Context context, String file)
    {
        if(file != null && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putBoolean("notfound_" + file, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for key unless key is empty, map is null, or that key is already
     * being saved. A second request during a save is dropped, not queued.
     */
    private void startSaver(String key, AudioCacheMap map)
    {
        if(key != null && key.length() > 0 && map != null && !key.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put into the static registry under key before the saver starts;
            // getCacheMap looks it up there.
            registerMap(key, map);
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", key);
            savingFile = key;
            // On SAVED, saveStarted rather than the completion time becomes lastSaved, so changes
            // made while the save runs still count as modified.
            saveStarted = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes key the current cache file. A map already registered under key is reused and given
     * this service's callbacks; with merge set, the previous current map's items are merged into
     * it. If no map is registered, an empty one is registered and the file is loaded, and merge
     * has no effect.
     */
    private void selectCache(String key, boolean merge)
    {
        AudioCacheMap map = getCacheMap(key);
        if(map == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            loadFile(key);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if(merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        // currentKey changes at once, even while the load started above is still running.
        currentKey = key;
    }

    /**
     * An empty name is ignored, and the current name returns at once. With no current file yet,
     * the items tracked so far are merged into the new file's map. Otherwise the old map is
     * registered and saved under the old name before switching. The save must come first, because
     * selectCache replaces cacheMap and currentKey.
     */
    @Override
    public final void setCurrentFile(String file)
    {
        if(file.length() > 0)
        {
            if(cacheMap != null)
            {
                if(file.equals(currentKey))
                    return;
                if(currentKey == null || currentKey.length() <= 0)
                {
                    selectCache(file, true);
                    return;
                }
                registerMap(currentKey, cacheMap);
                saveCache(currentKey);
            }
            selectCache(file, false);
        }
    }

    /**
     * These setters, like the others that follow, do nothing when no map exists, for example after
     * onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(key, progress);
    }


    @Override
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemFlag(String key, boolean flag)
    {
        if(cacheMap != null)
            cacheMap.setCached(key, flag);
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the builder once, on first use. Later callers change only the text and progress, so
     * every other setting stays as set here. Ongoing and alert-once keep the notification in place
     * without an alert on each progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Same as the four-argument download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean download(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Writes whatever map is in cacheMap under file.
     */
    private void saveCache(String file)
    {
        startSaver(file, cacheMap);
    }

    /**
     * Asks FileDownloader to cancel only an item of the current map that is QUEUED or DOWNLOADING;
     * other states are ignored. Nothing changes here directly: the CANCELLED broadcast, handled in
     * FileDownloaderReceiver, updates the status and the counts.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev781143.app1015996.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no message, for failures that carry no
     * detail.
     */
    final void sendError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast naming the item in FILE and carrying the text in ERROR_MESSAGE.
     */
    final void broadcastError(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports deletions made by the map. Success broadcasts DELETED with the key and path; failure
     * broadcasts ERROR with the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleted(final String key, final String toPath, final boolean success)
        {
            if(success)
            {
                broadcastDeleted(key, toPath);
            }
            else
            {
                broadcastError(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * deleteCallback is declared above, so it is already set when this initializer runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Each status change marks the cache as modified and broadcasts STATUS_CHANGE with the status
     * name and with the key in FILE. It then passes the change on to externalListener when one is
     * set.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastModified = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    private StatusListener externalListener;

    /**
     * Starts a merge load of another cache file unless the name is empty, it is the current file,
     * or it was marked not found. The result comes back to AudioCacheLoaderReceiver with
     * MERGE_AND_DELETE set, and there mergeCacheMap combines it with the current map.
     */
    @Override
    public final void preload(String file)
    {
        if(file.length() > 0)
        {
            boolean notFound = false;
            if(file.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null)
                    notFound = prefs.getBoolean("notfound_" + file, false);
            }
            if(!notFound)
            {
                if(!file.equals(currentKey))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for file unless the name is empty or that file is already loading.
     * loadingFile is set before the start, so the receiver accepts the result. A second call for
     * the same file while it loads does nothing.
     */
    final void loadFile(String file)
    {
        if(file != null && file.length() > 0 && !file.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if(file.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Combines a preloaded file's map with the current one and returns true. It returns false when
     * key is empty, is the current file, or has no registered map. The current items are merged
     * into the loaded map, which then becomes cacheMap and is registered under currentKey; that
     * registration is ignored while currentKey is empty.
     */
    private boolean mergeCacheMap(String key)
    {
        boolean result = false;
        if(key != null && key.length() > 0 && !key.equals(currentKey))
        {
            AudioCacheMap map = getCacheMap(key);
            if(map != null)
            {
                map.deleteCallback = deleteCallback;
                map.statusListener = statusListener;
                if(map != cacheMap && cacheMap != null)
                    map.merge(cacheMap);
                cacheMap = map;
                registerMap(currentKey, cacheMap);
                // If the preloaded file still exists, its path goes to FileCheckTask, the same
                // task deleteItem uses to remove a cached file. The result is ignored.
                File file = getFileStreamPath(key);
                if(file.exists())
                {
                    new FileCheckTask(new FileCheckTask.FileCheckCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                        }
                    }).execute(file.getAbsolutePath());
                }

                // Marking the file not found and dropping its registry entry keep preload from
                // loading it again.
                markNotFound(this, key);
                if(key != null && key.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(key);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when no map exists.
     */
    @Override
    public final CacheItem getItem(String key)
    {
        if(cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * isTracked asks only whether the map has an entry for key; containsItem asks whether that
     * entry is marked cached.
     */
    @Override
    public final boolean isTracked(String key)
    {
        return cacheMap != null && cacheMap.containsKey(key);
    }

    @Override
    public final boolean containsItem(String key)
    {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Joins the map's directory with fileName. Returns an empty string when no map exists.
     */
    @Override
    public final String getFilePath(String fileName)
    {
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getPath() : "";
    }

    /**
     * Returns true when storage is available and the item is marked cached, before any deletion
     * has finished. Otherwise it returns false and changes nothing.
     */
    @Override
    public final boolean deleteItem(final String key)
    {
        boolean result = false;
        if(cacheMap != null && key != null && key.length() > 0)
        {
            if(CacheSettings.isStorageAvailable())
            {
                if(cacheMap.isCached(key))
                {
                    final String path = cacheMap.getPath(key);
                    if(path != null && path.length() > 0)
                    {
                        // An existing file is removed through FileCheckTask, and the map is
                        // updated in its callback. On failure the item stays cached and an ERROR
                        // is broadcast.
                        if(new File(path).exists())
                        {
                            (new FileCheckTask(new FileCheckTask.FileCheckCallback()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if(success)
                                    {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                            )).execute(path);
                        }
                        else
                        {
                            // A file that is already gone is simply marked uncached and READY,
                            // without a DELETED broadcast.
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * This helper and the three after it send AudioCache broadcasts to receivers in this app
     * through LocalBroadcastManager.
     */
    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download, both for the downloader's DOWNLOADED result and for the
     * updater's SAVED result.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //true when the cache changed after it was last saved
    private boolean isModified()
    {
        // Example: a save starts at t=100, so saveStarted is 100. A status change at t=150 sets
        // lastModified to 150. SAVED then sets lastSaved to 100, and 150 > 100 keeps this true, so
        // the change is saved again. Equal times count as unchanged.
        return lastModified > lastSaved;
    }

    /**
     * Starts a download of fromUri into the cache. It returns true if the download was started, is
     * already pending, or the item is already cached. It returns false when there is no map,
     * fromUri is empty, or storage is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI that is already pending returns true with no second request or count, so repeated
        // calls collapse into one.
        if(isPending(fromUri))
          return true;
        // The text is reset to empty, so the shared builder does not show the previous file name.
        Notification notif = getNotificationBuilder()
            .setContentText("")
            .build();
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Without overwrite, an item marked cached whose file still exists is reported as
            // ALREADY_IN_CACHE and nothing is downloaded. A cached item whose file is gone is
            // downloaded again.
            if(!overwrite && cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getPath(fromUri);
                if(new File(path).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if(CacheSettings.isStorageAvailable())
            {
                // Counted and moved to the foreground only for a download that starts.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notif);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if it does not exist yet.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new target path from makePath replaces any earlier one before the downloader
                // is told where to write.
                cacheMap.setPath(fromUri, cacheMap.makePath(fromUri));
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", cacheMap.getPath(fromUri));
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME in its broadcasts with
                // currentKey to decide isCurrent. This records which cache file the download was
                // started for.
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUDIO_CACHE_FILENAME", currentKey);
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE is always false for the downloader. The overwrite argument only
                // decides whether the cached check above is skipped.
                dlIntent.putExtra("com.mivorio.dev781143.app1015996.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                dlIntent.putStringArrayListExtra("com.mivorio.dev781143.app1015996.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(dlIntent);
                // The URI is added to pendingDownloads after the request. From then on isPending
                // blocks a repeat request and lets the results release the count.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void addPending(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }
    
    /**
     * Returns false for a null key and when nothing is pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
