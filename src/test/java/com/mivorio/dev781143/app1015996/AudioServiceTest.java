/*
 * Exercises AudioService the way the screens do: bound, given a three-track playlist (asset,
 * remote, asset), then driven by started intents carrying the service's own action strings. A
 * ShadowMediaPlayer provider gives every source a Phone.TRACK_MILLIS duration and records which
 * source was opened, so no server is needed. A local receiver turns each broadcast into
 * "ACTION:extra" text in events, and the tests compare those sequences with the service's state,
 * the list's index and repeat mode. Main-looper time is advanced by playFor to move playback
 * position and reach track ends.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service as the screens use it: bound, handed their playlist, then started. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's actions, extras and broadcasts.
     */
    private static final String P = "com.mivorio.dev781143.app1015996.";
    /**
     * Nothing is fetched from this address: the media info provider answers for it like any other
     * source.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/audio/tone1.wav";

    private final List<String> events = new ArrayList<>();
    /**
     * Every data source the player opened, in order; the last one shows what the latest play used.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // Takes the first present of STATE, ERROR_MESSAGE and NOW_PLAYING_TEXT. A
            // SEEK_POSITION extra overrides all of them.
            String extra = intent.getStringExtra(P + "extra.STATE");
            if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            // For example, a state broadcast with STATE Playing is recorded as
            // "STATE_CHANGED:Playing", and a broadcast with none of these extras as its bare
            // action.
            events.add(extra != null ? action + ":" + extra : action);
        }
    };
    private Application app;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        // Every source reports Phone.TRACK_MILLIS as its duration, so position checks and
        // end-of-track timing are predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Phone.TRACK_MILLIS, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Index 0 and 2 are assets and index 1 is REMOTE, the layout the tests' indices rely on.
        list = playlist("list", "tone_a.wav", REMOTE, "tone_b.wav");
        // Bound like the screens, which then hand over their playlist.
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Phone.settle();
        // The playlist can only be handed over after settle, because service is set in the
        // connection callback.
        service.setPlaylist(list);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Undoes the map the first test registers, so its cached record does not reach other
        // tests.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        // An entry starting with http becomes remote and anything else becomes an asset.
        for (int i = 0; i < files.length; i++) types[i] = files[i].startsWith("http") ? "remote" : "asset";
        // Each name is passed in all three string arrays.
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, files, types).build();
    }

    /**
     * Index -2 sends no TRACK_INDEX extra at all, for actions that take none.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) intent.putExtra(P + "extra.TRACK_INDEX", index);
        app.startService(intent);
        Phone.settle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void playFor(long millis) {
        // Advancing the main looper clock moves the shadow player's position and lets track ends
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Phone.settle();
    }

    @Test
    public void playsAssetRemoteAndCachedTracks() throws Exception {
        play(0);
        // A fresh play announces the track and its text, then goes through Preparing to Playing,
        // in exactly this order.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:tone_a.wav, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",
                events.toString());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals("tone_a.wav", service.getTitle());
        assertEquals(Phone.TRACK_MILLIS, service.getDuration());
        playFor(1000);
        assertEquals(1000, service.getPosition());
        assertFalse(service.isStreaming());
        assertSame(AudioService.PlaybackState.Playing, list.playbackState);

        play(1);
        assertTrue(service.isPlaying() && service.isStreaming());
        // The remote track was opened from its address.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));

        // Once downloaded, the same track plays from its cached file; from the address again
        // when that file is gone, whatever the record says.
        AudioCacheMap cache = new AudioCacheMap(null);
        File file = new File(cache.makePath(REMOTE));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCached(REMOTE, true);
        cache.setPath(REMOTE, file.getPath());
        // A cached record whose file exists makes the same track play from that file.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        service.setPlaylist(list);
        play(1);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertTrue(file.delete());
        play(1);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
    }

    @Test
    public void pauseResumeSeekPreviousNextAndStop() {
        play(1);
        // Sent without an index.
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // One second passes while paused; the seek below then sets the position regardless.
        playFor(1000);
        service.seekTo(500);
        Phone.settle();
        assertEquals(500, service.getPosition());
        // The play button sends the list's current index: the paused track resumes where it was.
        events.clear();
        // Sending the current index of the paused track resumes it, so only a Playing state change
        // follows, with no track change, and the position stays at 500.
        play(list.getCurrentIndex());
        assertEquals("[STATE_CHANGED:Playing]", events.toString());
        assertEquals(500, service.getPosition());

        // Next moves from index 1 to 2, and the service's current item is the list's item at 2.
        send(service.getNextAction(), -2);
        assertEquals(2, list.getCurrentIndex());
        assertSame(list.getItem(2), service.getCurrentItem());
        send(service.getPrevAction(), -2);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // With ONE_TRACK, a full track's time passes and the same index plays again.
        playFor(Phone.TRACK_MILLIS);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0.
        playFor(Phone.TRACK_MILLIS);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, starting from index 0: the first end moves to 1, the second to 2, and the end
        // of the last track stops playback.
        playFor(Phone.TRACK_MILLIS);
        assertEquals(1, list.getCurrentIndex());
        playFor(Phone.TRACK_MILLIS);
        playFor(Phone.TRACK_MILLIS);
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedTrackOfAnotherListPlaysOnceItsManagerLoadedIt() throws Exception {
        // A list saved under the screen's id, with REMOTE at index 1, stands for another screen's
        // playlist.
        Playlist saved = playlist(P + "Audio575297", "tone_b.wav", REMOTE, "tone_a.wav");
        new Playlist.PlaylistLoader(saved).save(app, "Audio575297_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.TITLE", "Waiting tone");
        // The load intent asks the manager to load the saved list; the service uses it when it
        // does not hold the list the PLAY names.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio575297_PlaylistManager.createLoadIntent(app, "Audio575297_playlist.json"), 0));
        // As AudioCacheService fires it when the download is done.
        PendingIntent.getService(app, 2, play, 0).send();
        assertTrue(Phone.until(() -> service.isPlaying(), 5000));
        // The TITLE extra is shown as the now-playing text while the list is loaded.
        assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED:Waiting tone"));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);

        // The service holds that list now: the next such PLAY starts at once, without a load.
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        // Sent directly, with no load intent involved, and it takes effect.
        app.startService(play);
        Phone.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadedTrackIsDroppedWithAnErrorWhenItsManagerFailsToLoadTheList() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio575297");
        // The manager's prefix lets the service recognise that manager's failure report.
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio575297_PlaylistManager.actionPrefix());
        // Without a file name the manager reports ERROR_LOADING.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio575297_PlaylistManager.createLoadIntent(app, ""), 0));
        app.startService(play);
        // A failed load is reported with the error_no_playlist message.
        assertTrue(events.toString(), Phone.until(() -> events.contains("ERROR:" + app.getString(R.string.error_no_playlist)), 3000));
        // The request is gone: that list arriving later starts nothing.
        AudioService.onPlaylistLoaded(playlist(P + "Audio575297", "tone_a.wav", REMOTE));
        Phone.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void unopenableSourceStopsThenReportsError() {
        // The only track is an asset named missing.wav.
        service.setPlaylist(playlist("list", "missing.wav"));
        play(0);
        int stopped = events.indexOf("STATE_CHANGED:Stopped");
        // Stopped must be the second-to-last event, so exactly one event follows it.
        assertTrue(events.toString(), stopped >= 0 && events.size() == stopped + 2);
        // That last event is an error whose message starts with the file name.
        assertTrue(events.get(stopped + 1), events.get(stopped + 1).startsWith("ERROR:missing.wav: "));
        assertTrue(service.isStopped());
    }
}
