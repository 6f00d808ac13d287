/*
 * Runs the three list screens, Audio575297, Audio575302 and Audio575308, against the real cache
 * service and a stub server on port 8765, and checks what they do through it. The tests open each
 * track's context menu and pick entries by group id, then wait for the cache's DOWNLOADED and
 * DELETED broadcasts that setUp records in got. A further test starts playback from one screen and
 * then uses another screen's download-and-play entry. The last test registers a hand-built map to
 * check how binding reconciles records with files and the player.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The cache as the screens join it: binding, the sync task and the context-menu entries 11 to 19. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreensTest {
    private StubServer server;
    private Application app;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The screens' remote tracks are addresses on this port.
        server = StubServer.start(8765);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops any registered map, so the screens start from the cache file on disk.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Phone.setUp(app);
        // Only completions and deletions are recorded, each as "ACTION uri".
        IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev781143.app1015996.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: end the cache service so its receivers go too.
        app.stopService(new Intent(app, AudioCacheService.class));
        Phone.settle();
        server.stop();
    }

    /**
     * setup runs the screen through create, start and resume. The wait's result is ignored, so a
     * screen that never fills its list still returns and fails later.
     */
    private static <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        T screen = controller.get();
        Phone.until(() -> adapter(screen) != null && adapter(screen).getItemCount() > 0, 5000);
        Phone.settle();
        return screen;
    }

    private static AudioListAdapter adapter(Activity screen) {
        // Each screen type has its own recyclerView field. Any type other than the first two is
        // cast to Audio575308.
        RecyclerView list = screen instanceof Audio575297 ? ((Audio575297) screen).recyclerView
                : screen instanceof Audio575302 ? ((Audio575302) screen).recyclerView : ((Audio575308) screen).recyclerView;
        return (AudioListAdapter) list.getAdapter();
    }

    private static int firstRemote(Activity screen) {
        // The loop has no end condition: it relies on the screen's list containing a remote track.
        for (int i = 0; ; i++) {
            if (adapter(screen).getItem(i).mediaType == AudioItem.MediaType.REMOTE) {
                return i;
            }
        }
    }

    private static void choose(Activity screen, int group, int index) {
        // The menu item's id is the track index and its group is the entry. The screens build
        // their menus this way, as the check on item ids below confirms.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void eachScreenOffersTheCacheEntriesAndDownloadsAndDeletesThroughThem() {
        for (Class<? extends Activity> type : new Class[] {Audio575297.class, Audio575302.class, Audio575308.class}) {
            got.clear();
            Activity screen = launch(type);
            int index = firstRemote(screen);
            String uri = adapter(screen).getItem(index).uri;
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ((AudioListAdapter.OnTrackContextMenuListener) screen).onCreateTrackContextMenu(menu, index);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                groups.add(item.getGroupId());
                // Every entry in the menu carries the index of the track it was opened for.
                assertEquals(index, item.getItemId());
            }
            // Groups 11 to 14 and 16 to 19 must all be offered; 15 is not required.
            assertTrue(type + " " + groups, groups.containsAll(java.util.Arrays.asList(11, 12, 13, 14, 16, 17, 18, 19)));

            // Group 12 downloads the track, and group 19 below deletes it.
            choose(screen, 12, index);
            assertTrue(type.getName(), Phone.until(() -> got.contains("DOWNLOADED " + uri), 5000));
            assertTrue(Phone.service(AudioCacheService.class).containsItem(uri));
            choose(screen, 19, index);
            assertTrue(type.getName(), Phone.until(() -> got.contains("DELETED " + uri), 5000));
            assertFalse(Phone.service(AudioCacheService.class).containsItem(uri));
            screen.finish();
        }
    }

    @Test
    public void aDownloadGoesOnWhenItsScreenStops() {
        List<String> done = new ArrayList<>();
        for (Class<? extends Activity> type : new Class[] {Audio575297.class, Audio575302.class, Audio575308.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            Phone.until(() -> adapter(screen) != null && adapter(screen).getItemCount() > 0, 5000);
            Phone.settle();
            int index = firstRemote(screen);
            // got is never cleared in this test, so an address already downloaded by an earlier
            // screen would match at once. The loop moves to the next track instead.
            while (done.contains(adapter(screen).getItem(index).uri)) {
                index++;
            }
            String uri = adapter(screen).getItem(index).uri;
            choose(screen, 12, index);
            // The screen is paused and stopped right after the download is asked for, and the
            // download must still finish.
            controller.pause().stop();
            assertTrue(type.getName(), Phone.until(() -> got.contains("DOWNLOADED " + uri), 5000));
            // The registered map reflects the completion.
            assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
            done.add(uri);
            // The next screen starts its own.
            app.stopService(new Intent(app, AudioCacheService.class));
            Phone.settle();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCachedWhileThePlayerHoldsAnotherList() {
        ActivityController<Audio575297> first = Robolectric.buildActivity(Audio575297.class).setup();
        Phone.until(() -> adapter(first.get()) != null && adapter(first.get()).getItemCount() > 0, 5000);
        // A click on the first row starts playback of Audio575297's own list.
        first.get().recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AudioService player = Phone.service(AudioService.class);
        assertTrue(Phone.until(() -> player.isPlaying(), 5000));
        first.pause().stop();

        Audio575302 screen = launch(Audio575302.class);
        int index = firstRemote(screen);
        String uri = adapter(screen).getItem(index).uri;
        // Group 11 downloads the track and then plays it.
        choose(screen, 11, index);
        assertTrue(Phone.until(() -> got.contains("DOWNLOADED " + uri), 5000));
        // Waits until the player has moved to the downloaded address and is playing it.
        assertTrue(Phone.until(() -> uri.equals(player.getCurrentItem().uri) && player.isPlaying(), 5000));
        // The player now holds the second screen's list, whose id is the screen's class name.
        assertEquals(Audio575302.class.getName(), player.getPlaylist().id);
    }

    @Test
    public void syncTaskReconcilesTheRecordsWithTheFilesAndThePlayer() throws Exception {
        // The records the cache file holds when Audio575302 (asset, tone1, tone2, live) binds.
        AudioCacheMap map = new AudioCacheMap(null);
        String asset = "tone_b.wav";
        String tone1 = "http://127.0.0.1:8765/audio/tone1.wav";
        String tone2 = "http://127.0.0.1:8765/audio/tone2.wav";
        String live = "http://127.0.0.1:8765/live";
        // tone1 gets the path its file will be created at.
        map.setStatus(tone1, CacheItem.Status.DOWNLOADED); // not flagged, file there: flagged
        map.setPath(tone1, map.makePath(tone1));
        new File(map.getDirectory()).mkdirs();
        new FileOutputStream(map.getPath(tone1)).close();
        map.setStatus(tone2, CacheItem.Status.QUEUED); // queued: downloaded again
        map.setStatus(live, CacheItem.Status.PLAYING); // not the player's track: stopped
        map.setCached(live, true); // flagged, no file: unflagged
        map.setStatus(asset, CacheItem.Status.DOWNLOADED); // not flagged, no file: NONE
        // Registered before launch, so the screen's binding runs its sync over these records.
        AudioCacheService.registerMap("audio_cache.dat", map);

        Audio575302 screen = launch(Audio575302.class);
        // The asset is the first item in Audio575302's list.
        assertEquals(asset, adapter(screen).getItem(0).uri);
        assertTrue(map.isCached(tone1));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus(live));
        assertFalse(map.isCached(live));
        // tone2's download runs after launch returns, so this waits for it.
        assertTrue(Phone.until(() -> map.isCached(tone2) && map.getStatus(tone2) == CacheItem.Status.DOWNLOADED, 5000));
        assertEquals(CacheItem.Status.NONE, map.getStatus(asset));
    }
}
