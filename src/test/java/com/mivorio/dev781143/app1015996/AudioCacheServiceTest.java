/*
 * Drives AudioCacheService against a local stub server, both by started intents and through the
 * API handed out by binding, and judges it by the local broadcasts it sends. setUp clears any
 * registered cache maps, creates the service and records every cache broadcast in got as a short
 * string that await then polls for. The tests cover download, cancel, delete, save, load, merging
 * a screen's old file and the updater path, and inspect the service's map, the files on disk and
 * the shadow service's foreground state.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService by intent and by binding, with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every intent extra name. A, the next constant, is the prefix of every cache
     * service action.
     */
    static final String X = "com.mivorio.dev781143.app1015996.extra.";
    static final String A = "com.mivorio.dev781143.app1015996.AudioCache.action.";
    /**
     * All addresses point at the stub server started on port 8791 in setUp, so the port must stay
     * the same in both places.
     */
    static final String TONE1 = "http://127.0.0.1:8791/audio/tone1.wav";
    static final String TONE2 = "http://127.0.0.1:8791/audio/tone2.wav";
    static final String TONE3 = "http://127.0.0.1:8791/audio/tone3.wav";
    /**
     * Used where a download must still be running when it is cancelled or its downloader is
     * stopped.
     */
    static final String LIVE = "http://127.0.0.1:8791/live";
    private StubServer server;
    private Application app;
    private AudioCacheService service;
    /** "ACTION key" of every AudioCache broadcast; STATUS_CHANGE as "=STATUS key". */
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8791);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null for every cache file name the tests use drops any map an earlier test
        // left registered. Without this, one test's records would leak into the next.
        for (String file : new String[] {"audio_cache.dat", "other.dat", "Audio575297_cache.dat"}) {
            AudioCacheService.registerMap(file, null);
        }
        Phone.setUp(app);
        service = Phone.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast the tests wait for; an action missing here would make await time
        // out.
        for (String s : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE",
                "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast." + s);
        }
        // Registered with the default category as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "…AudioCache.broadcast.DOWNLOADED" is
                // recorded as "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Download events carry the address under FROM_URI, and load and save events carry
                // the cache file name. The key therefore falls back from FROM_URI to FILENAME to
                // FILE.
                String key = intent.hasExtra(X + "FROM_URI") ? intent.getStringExtra(X + "FROM_URI")
                        : intent.hasExtra(X + "FILENAME") ? intent.getStringExtra(X + "FILENAME")
                        : intent.getStringExtra(X + "FILE");
                got.add((action.equals("STATUS_CHANGE") ? "=" + intent.getStringExtra(X + "STATUS") : action) + " " + key);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: end the cache service so its receivers go too.
        app.stopService(new Intent(app, AudioCacheService.class));
        // Lets the stop run to completion before the server goes away.
        Phone.settle();
        server.stop();
    }

    private boolean await(String event) {
        // Returns false if the exact string is not recorded within 5000 ms, so the assertTrue
        // around each call fails instead of hanging.
        return Phone.until(() -> got.contains(event), 5000);
    }

    private AudioCacheApi bind() {
        // A one-element array lets the anonymous connection hand the API back out of the callback.
        final AudioCacheApi[] api = new AudioCacheApi[1];
        app.bindService(new Intent(A + "START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                api[0] = (AudioCacheApi) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback only runs once pending work is settled. Reading api[0] before
        // this would return null.
        Phone.settle();
        return api[0];
    }

    private Intent command(String action, String uri) {
        // Every cache command names its track by address under the FROM_URI extra.
        return new Intent(A + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    @Test
    public void downloadByIntentPlaysWhenDoneThenAlreadyInCacheThenDelete() {
        final boolean[] played = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played[0] = true;
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The pending intent sends test.AUTOPLAY, and the receiver registered above sets played[0]
        // when it arrives.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        app.startService(command("DOWNLOAD", TONE1).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        assertTrue(await("DOWNLOADED " + TONE1));
        // The autoplay broadcast is delivered after DOWNLOADED is recorded, so it must be settled
        // before played[0] is read.
        Phone.settle();
        assertTrue(played[0]);
        // Before the download finished, the track was queued, then reported as downloading.
        assertTrue(got.contains("=QUEUED " + TONE1) && got.contains("DOWNLOADING " + TONE1));
        assertTrue(service.containsItem(TONE1));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TONE1).state);
        File file = new File(service.cacheMap.getPath(TONE1));
        // The cached file has the same length as the file the stub serves, so the whole body was
        // written.
        assertEquals(new File("stubs/server/files/tone1.wav").length(), file.length());
        // In the foreground while it ran, out of it once done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of an address that is already cached must report ALREADY_IN_CACHE
        // instead of fetching again.
        app.startService(command("DOWNLOAD", TONE1));
        assertTrue(await("ALREADY_IN_CACHE " + TONE1));
        // Nothing was fetched, so nothing holds the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        app.startService(command("DELETE", TONE1));
        assertTrue(await("DELETED " + TONE1));
        assertFalse(file.exists());
        assertFalse(service.containsItem(TONE1));
        // After a delete, containsItem is false, yet getItem still returns a record, now in READY
        // state.
        assertEquals(CacheItem.Status.READY, service.getItem(TONE1).state);
    }

    @Test
    public void aPendingDownloadIsCountedOnceAndTheForegroundEndsWithTheLast() {
        AudioCacheApi api = bind();
        // Asking twice for the same pending address is still accepted. The foreground must end
        // only after TONE2 and TONE3 are both done.
        assertTrue(api.download(TONE2));
        assertTrue(api.download(TONE2));
        assertTrue(api.download(TONE3));
        assertTrue(await("DOWNLOADED " + TONE2));
        assertTrue(await("DOWNLOADED " + TONE3));
        Phone.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelByBindingStopsTheDownload() {
        AudioCacheApi api = bind();
        api.download(LIVE);
        assertTrue(await("DOWNLOADING " + LIVE));
        // The foreground is held while a download is running.
        assertFalse(shadowOf(service).isForegroundStopped());
        api.cancelDownload(LIVE);
        assertTrue(await("=CANCELLED " + LIVE));
        Phone.settle();
        assertFalse(got.contains("DOWNLOADED " + LIVE));
        assertFalse(api.containsItem(LIVE));
        // No partial file is left at the path the map gives for the cancelled address.
        assertFalse(new File(service.cacheMap.getPath(LIVE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A download of an earlier cache file, stopped after the screen switched files, ends the foreground too.
        api.setCurrentFile("audio_cache.dat");
        // Clears the first round's events, so await waits for the new DOWNLOADING rather than
        // matching the old one.
        got.clear();
        api.download(LIVE);
        assertTrue(await("DOWNLOADING " + LIVE));
        // Switching the current file while the download still belongs to audio_cache.dat.
        api.setCurrentFile("other.dat");
        // Stopping the downloader service directly, with no cancel command, must still release the
        // foreground.
        app.stopService(new Intent(app, FileDownloader.class));
        assertTrue(Phone.until(() -> shadowOf(service).isForegroundStopped(), 3000));
    }

    @Test
    public void cacheFileIsSavedLoadedAndTakesInAScreensOldFile() throws Exception {
        AudioCacheApi api = bind();
        api.setCurrentFile("audio_cache.dat");
        Phone.settle();
        // A screen's old cache file is merged in, then deleted.
        AudioCacheMap old = new AudioCacheMap(null);
        // The old file holds only a queued record for TONE3.
        old.setStatus(TONE3, CacheItem.Status.QUEUED);
        AudioCacheSaver.write(app, "Audio575297_cache.dat", old);
        // Preloading under the old screen file's name loads that file, merges it into the current
        // map and then deletes it.
        api.preload("Audio575297_cache.dat");
        assertTrue(await("LOADED Audio575297_cache.dat"));
        Phone.settle();
        assertTrue(api.isTracked(TONE3));
        assertFalse(app.getFileStreamPath("Audio575297_cache.dat").exists());

        api.download(TONE1);
        assertTrue(await("DOWNLOADED " + TONE1));
        // SAVE_CACHE writes the current map to disk and reports SAVED with the current file name.
        app.startService(new Intent(A + "SAVE_CACHE", null, app, AudioCacheService.class));
        assertTrue(await("SAVED audio_cache.dat"));

        // A later start of the service reads what was cached.
        app.stopService(new Intent(app, AudioCacheService.class));
        Phone.settle();
        // Drops the registered map, so the next service must read audio_cache.dat from disk.
        AudioCacheService.registerMap("audio_cache.dat", null);
        got.clear();
        AudioCacheService later = Phone.service(AudioCacheService.class);
        // Setting the current file triggers the load that LOADED reports.
        later.setCurrentFile("audio_cache.dat");
        assertTrue(await("LOADED audio_cache.dat"));
        assertTrue(later.containsItem(TONE1));
        // The queued record merged from the old screen file survived the save and the reload.
        assertEquals(CacheItem.Status.QUEUED, later.getItem(TONE3).state);
        assertTrue(new File(later.cacheMap.getPath(TONE1)).exists());

        got.clear();
        // LOAD_CACHE by intent reloads the same current file, and TONE1 is still there.
        app.startService(new Intent(A + "LOAD_CACHE", null, app, AudioCacheService.class));
        assertTrue(await("LOADED audio_cache.dat"));
        assertTrue(later.containsItem(TONE1));
    }

    @Test
    public void mergingANewerRecordDeletesTheFileItNoLongerNames() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Records each deletion as "key success".
        AudioCacheMap loaded = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String key, String toPath, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        // A real file at the map's own path gives the merge something to delete.
        File file = new File(loaded.makePath(TONE1));
        file.getParentFile().mkdirs();
        file.createNewFile();
        loaded.setPath(TONE1, file.getPath());
        loaded.setCached(TONE1, true);
        // TONE2 is flagged as cached but has no path or file.
        loaded.setCached(TONE2, true);
        AudioCacheMap newer = new AudioCacheMap(null);
        // The newer record says TONE1 is not cached, so merging must delete the file the loaded
        // record named.
        newer.setCached(TONE1, false);
        // TONE2's newer record carries only a status, and deleted shows that no deletion is
        // reported for it.
        newer.setStatus(TONE2, CacheItem.Status.QUEUED);
        // Expected outcome: exactly one deletion, TONE1's, reported as successful, and TONE1
        // unflagged.
        loaded.merge(newer);
        assertFalse(file.exists());
        assertEquals(Arrays.asList(TONE1 + " true"), deleted);
        assertFalse(loaded.isCached(TONE1));
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheFileGoesToThatFileThroughTheUpdater() throws Exception {
        AudioCacheApi api = bind();
        api.setCurrentFile("audio_cache.dat");
        Phone.settle();
        // An empty file at the path the current map would use stands in for a finished download.
        String path = service.cacheMap.makePath(TONE2);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        // Imitates the downloader's completion broadcast, tagged with the cache file other.dat
        // rather than the current one.
        Intent done = new Intent("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADED");
        done.putExtra(X + "FROM_URI", TONE2).putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        assertTrue(await("DOWNLOADED " + TONE2));
        // Read back from disk: the updater wrote the record into other.dat itself.
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.isCached(TONE2));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(TONE2));
        assertEquals(path, other.getPath(TONE2));
        // The current map does not pick up a download tagged for another file.
        assertFalse(api.isTracked(TONE2));
    }
}
