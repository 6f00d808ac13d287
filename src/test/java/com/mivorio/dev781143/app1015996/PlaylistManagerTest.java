/*
 * Exercises the LOAD, EXPAND, SAVE and CANCEL actions of the Audio575297, Audio575302 and
 * Audio575308 PlaylistManager services, building their intents by hand and running them
 * synchronously. handle registers a local receiver for the five result broadcasts under the
 * action's own prefix, runs the work and drains the main looper so the broadcasts arrive. It
 * returns them joined as text, each with its STATUS extra. Each test sets a service's static
 * playlist, runs an action, then checks the joined broadcasts, the STATUS stored in the screen's
 * shared preferences, and the resulting playlist or file.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL through the three playlist manager services. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action, broadcast and preference names are built from this prefix plus the screen's name.
     */
    private static final String P = "com.mivorio.dev781143.app1015996.";
    /**
     * Extra keys sit under PlaylistManager with no screen name, so all three services share them.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, a MAX_AGE_MILLISECS that a file written moments ago always meets.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent intent(String screen, String action, String filename) {
        // Example: screen Audio575308 and SAVE give P + "Audio575308.PlaylistManager.action.SAVE".
        // FILENAME is attached even when it is null, as for CANCEL.
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", filename);
    }

    /**
     * Always sets SAVE_AFTER_EXPANDING. With a file name, a successful expand therefore broadcasts
     * PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private static Intent expand(String screen, String filename, int files, int titles, int descriptions, int types) {
        return intent(screen, "EXPAND", filename).putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String handle(Class<? extends IntentService> type, Intent intent) {
        // Builds a fresh IntentService for each intent and runs handleIntent on the calling
        // thread, so the work is done before handle drains the looper.
        return handle(intent, () -> Robolectric.buildIntentService(type, intent).create().handleIntent());
    }

    /** Runs the work that handles the intent and lists the broadcasts sent: "NAME STATUS, ...". */
    private String handle(Intent intent, Runnable work) {
        // Swaps the action's tail for the broadcast one; for example
        // "...Audio575308.PlaylistManager.action.SAVE" gives
        // "...Audio575308.PlaylistManager.broadcast.".
        String prefix = intent.getAction().substring(0, intent.getAction().indexOf("action.")) + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        final List<String> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(X + "STATUS");
                // Stores the name after the prefix, followed by STATUS when present, for example
                // "PLAYLIST_NOT_LOADED STALE".
                sent.add(broadcast.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        work.run();
        // LocalBroadcastManager delivers through the main looper, so idling it here flushes the
        // broadcasts before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from collecting broadcasts of later calls.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return String.join(", ", sent);
    }

    private String storedStatus(String screen) {
        // Reads STATUS from the preference file named after the screen's PlaylistManager; mode 0
        // is private.
        return app.getSharedPreferences(P + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void savedPlaylistLoadsBackWithTracksOrderIdsAndFields() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio575308/key";
        builder.id = "Audio575308";
        builder.author = "Ann";
        builder.link = "http://127.0.0.1:8765/page.html";
        Playlist saved = builder.fromResources(app, R.array.Audio575302_track_files, R.array.Audio575302_track_titles,
                R.array.Audio575302_track_descriptions, R.array.Audio575302_track_types).build();
        // Shuffle, current index and repeat mode are changed from their defaults, so the round
        // trip shows that all three are saved.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio575308_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", handle(Audio575308_PlaylistManager.class, intent("Audio575308", "SAVE", "s.json")));
        assertEquals("SAVED", storedStatus("Audio575308"));

        // Clearing the current playlist means whatever is current after LOAD came from s.json.
        Audio575308_PlaylistManager.setCurrentPlaylist(null);
        // The one-day limit accepts a file written moments ago, and the stored status becomes
        // FRESH.
        Intent load = intent("Audio575308", "LOAD", "s.json").putExtra(X + "MAX_AGE_MILLISECS", DAY);
        assertEquals("PLAYLIST_LOADED", handle(Audio575308_PlaylistManager.class, load));
        assertEquals("FRESH", storedStatus("Audio575308"));
        Playlist loaded = Audio575308_PlaylistManager.getCurrentPlaylist();
        // A new object holding the same tracks in the same shuffled order.
        assertNotSame(saved, loaded);
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio575308", loaded.id);
        assertEquals("Audio575308/key", loaded.key);
        assertEquals(saved.folder, loaded.folder);
        assertEquals("Ann", loaded.author);
        assertEquals(saved.link, loaded.link);
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
            // Media types are compared by identity, so they must come back as the same constants.
            assertSame(saved.getItem(i).mediaType, loaded.getItem(i).mediaType);
        }
    }

    @Test
    public void loadTellsStaleMissingAndDamagedFiles() throws Exception {
        // Audio575297 sets its playlist through setLoadedPlaylist rather than setCurrentPlaylist.
        Audio575297_PlaylistManager.setLoadedPlaylist(PlaylistTest.list("Audio575297", 2));
        assertEquals("PLAYLIST_SAVED", handle(Audio575297_PlaylistManager.class, intent("Audio575297", "SAVE", "old.json")));
        // After 20 ms the file is older than the 10 ms limit of the next load, so it is reported
        // STALE.
        Thread.sleep(20);
        Intent strict = intent("Audio575297", "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 10L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(Audio575297_PlaylistManager.class, strict));
        assertEquals("STALE", storedStatus("Audio575297"));
        Audio575297_PlaylistManager.setLoadedPlaylist(null);
        // The intent from createLoadIntent loads the same file that was just too old for the 10 ms
        // limit.
        assertEquals("PLAYLIST_LOADED", handle(Audio575297_PlaylistManager.class,
                Audio575297_PlaylistManager.createLoadIntent(app, "old.json")));
        assertEquals(2, Audio575297_PlaylistManager.getLoadedPlaylist().size());

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(Audio575302_PlaylistManager.class,
                intent("Audio575302", "LOAD", "none.json")));
        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A truncated JSON object makes the parse fail, which reports ERROR_LOADING.
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(Audio575302_PlaylistManager.class,
                intent("Audio575302", "LOAD", "bad.json")));
        // An empty file name yields the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", handle(Audio575302_PlaylistManager.class, intent("Audio575302", "LOAD", "")));
        // isLoading is back to false after the loads, failed ones included.
        assertFalse(Audio575302_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandFetchesTheFeedKeepsTheSeedAndSaves() throws Exception {
        // The expanded items' URIs use this port, so the server must be up while the feeds are
        // fetched.
        StubServer server = StubServer.start(8765);
        try {
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            seed.id = "Audio575308";
            // A seed with nothing but an id; the expanded playlist must keep that id.
            Audio575308_PlaylistManager.setCurrentPlaylist(seed.build());
            assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", handle(Audio575308_PlaylistManager.class,
                    expand("Audio575308", "e.json", R.array.Audio575308_track_files, R.array.Audio575308_track_titles,
                            R.array.Audio575308_track_descriptions, R.array.Audio575308_track_types)));
            Playlist p = Audio575308_PlaylistManager.getCurrentPlaylist();
            assertEquals("Audio575308", p.id);
            // Five items in all: item 0 is an asset and item 2 comes from the feed with its title
            // and artist.
            assertEquals(5, p.size());
            assertTrue(p.getItem(0).isAsset());
            AudioItem fromFeed = p.getItem(2);
            assertEquals("http://127.0.0.1:8765/audio/tone1.wav", fromFeed.uri);
            assertTrue(fromFeed.isCacheable());
            assertEquals("Tone A, 440 Hz", fromFeed.title);
            assertEquals("Stand-in Server", fromFeed.artist);
            assertEquals("Stand-in Server", p.author);
            assertEquals("http://127.0.0.1:8765/audio/cover.png", p.imageUrl);
            assertEquals("http://127.0.0.1:8765/page.html", p.link);
            assertEquals("Test tones served by the stand-in server.", p.description);
            // SAVE_AFTER_EXPANDING with a file name writes e.json to the app's files.
            assertTrue(app.getFileStreamPath("e.json").exists());

            Playlist.PlaylistBuilder synced = new Playlist.PlaylistBuilder("Audio575297", null);
            // lastSync and password are set so the test can show they survive expansion.
            synced.lastSync = 42L;
            synced.password = "pw";
            Audio575297_PlaylistManager.setLoadedPlaylist(synced.build());
            // With an empty file name only PLAYLIST_EXPANDED is broadcast; no save follows.
            assertEquals("PLAYLIST_EXPANDED", handle(Audio575297_PlaylistManager.class,
                    expand("Audio575297", "", R.array.Audio575297_track_files, R.array.Audio575297_track_titles,
                            R.array.Audio575297_track_descriptions, R.array.Audio575297_track_types)));
            p = Audio575297_PlaylistManager.getLoadedPlaylist();
            assertEquals(5, p.size());
            assertTrue(p.getItem(1).mediaType.isStream());
            assertEquals(42L, p.lastSync);
            assertEquals("pw", p.password);
        } finally {
            server.stop();
        }
        // The server is stopped by now, so expanding with the Audio575297 arrays fails.
        Audio575302_PlaylistManager.setCurrentPlaylist(PlaylistTest.list("Audio575302", 1));
        assertEquals("ERROR ERROR_EXPANDING", handle(Audio575302_PlaylistManager.class,
                expand("Audio575302", "x.json", R.array.Audio575297_track_files, R.array.Audio575297_track_titles,
                        R.array.Audio575297_track_descriptions, R.array.Audio575297_track_types)));
        // The failed expand leaves the one-track playlist as it was.
        assertEquals(1, Audio575302_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelDiscardsLaterWorkAndStopsABuilder() {
        Audio575302_PlaylistManager.setCurrentPlaylist(PlaylistTest.list("Audio575302", 1));
        // One instance takes the CANCEL through onStartCommand, then handles the other intents
        // directly.
        Audio575302_PlaylistManager service = Robolectric.buildIntentService(Audio575302_PlaylistManager.class).create().get();
        service.onStartCommand(intent("Audio575302", "CANCEL", null), 0, 1);
        Intent expand = expand("Audio575302", "c.json", R.array.Audio575302_track_files, R.array.Audio575302_track_titles,
                R.array.Audio575302_track_descriptions, R.array.Audio575302_track_types);
        // The cancelled branch falls through to the error report as well (first commit's flow).
        assertTrue(handle(expand, () -> service.onHandleIntent(expand)).startsWith("ERROR CANCELLED_EXPANDING"));
        Intent load = intent("Audio575302", "LOAD", "c.json");
        // A load after the cancel reports CANCELLED_LOADING through the ERROR broadcast.
        assertEquals("ERROR CANCELLED_LOADING", handle(load, () -> service.onHandleIntent(load)));
        // The cancelled work wrote no c.json.
        assertFalse(app.getFileStreamPath("c.json").exists());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t");
        // A new builder is pending until it runs.
        assertTrue(builder.isPending());
        builder.cancel();
        // After cancel, adding tracks and building give null.
        assertNull(builder.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"asset"}).build());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning());
    }
}
