/*
 * A PLAY either starts a track of the held playlist or, with a load PendingIntent for another
 * list, records a pending download-and-play, listens for the manager's ERROR and sends the load.
 * The managers answer through the static hooks, which post to the main thread and then adopt the
 * list or resend the load once. play picks the source in the order asset, cached file, network,
 * prepares it asynchronously, and onPrepared starts it; on completion the playlist chooses the
 * next track. Every state change is mirrored into the playlist and broadcast, and every failure
 * stops the service before broadcasting ERROR.
 */
package com.mivorio.dev781143.app1015996;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one shared Playlist with a MediaPlayer. The screens bind to it, hand it
 * their Playlist object and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports
 * through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, ERROR). The state getters read volatile fields, so the screens' cache sync tasks
 * may call them off the main thread; getDuration, getPosition and seekTo use the player and belong
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in STATE_CHANGED and read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name here starts with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1015996.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /** The cache file the screens select; its map tells which tracks are downloaded. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * Index played when a PLAY names no valid track and the list has no current one. The screens
     * reset it to 0 on every handover.
     */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    /**
     * One player per track: play releases the old player and builds a new one, and release nulls
     * it.
     */
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile String title = "";
    private volatile boolean streaming;
    /**
     * Taken from the latest PLAY and sent with every STATE_CHANGED.
     */
    private int playerType;

    /** A download-and-play request waiting for its playlist to load; setAutoStart(false) drops it. */
    private boolean autoStart;
    /**
     * Compared with the id of a list a manager reports. pendingIndex is played once that list is
     * adopted.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /** The request's load, sent once more when the list is expanded: the manager saves it first. */
    private PendingIntent pendingLoadIntent;
    /** Hears the request's playlist manager fail to load, expand or save its list. */
    private final BroadcastReceiver managerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // dropPendingPlay does nothing when no request is pending.
            dropPendingPlay(getString(R.string.error_no_playlist));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hooks reach the running service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // LocalBroadcastManager does nothing when asked to unregister a receiver that is not
        // registered.
        broadcastManager.unregisterReceiver(managerErrorReceiver);
        // A newer instance may already be registered; it is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Stored first, so every state broadcast for this request carries it.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            // -1 when absent, in which case play falls back to the current track or startIndex.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // For example, while holding list "a", a PLAY with id "b" and a load intent goes
            // pending. The same PLAY with id "a", or one without a load intent, plays at once.
            // TextUtils.equals treats two nulls as equal.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlistId, playlist.id))) {
                // Sent after a download for a list this service does not hold: load it, then play.
                setAutoStart(true);
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
                // Without a prefix no manager error is heard; only a failed send or a second
                // expansion drops the request.
                if (managerPrefix != null) {
                    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(managerErrorReceiver, filter);
                }
                String text = intent.getStringExtra(PREFIX + "extra.TITLE");
                // Shown only when stopped, so a preparing, playing or paused track keeps its text.
                if (text != null && state == PlaybackState.Stopped) {
                    setNowPlayingText(text);
                }
                sendLoad(loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE does nothing while preparing, paused or stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous moves the current index; play starts it, or falls back when it is not
                // valid.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The reason tells advance this is a skip, not a finished track. playNextOrStop
                // stops when no track follows.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playNextOrStop();
            }
        }
        // The system does not recreate the service after killing it, so a new PLAY is needed.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread after a fresh load. A pending
     * download-and-play for that playlist adopts it and starts its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the rest of the service's state is used. The instance
        // is read when the post runs, not when it is made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Any other list, or a list arriving with no request pending, is ignored.
                if (service != null && loaded != null && service.autoStart
                        && TextUtils.equals(service.pendingPlaylistId, loaded.id)) {
                    // The request is served: it ends and its error receiver is unregistered before
                    // playback starts.
                    service.setAutoStart(false);
                    service.setPlaylist(loaded);
                    // An invalid pendingIndex falls back as in play.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the list as it was before
     * expanding. A pending download-and-play for that playlist found no saved file: it sends its
     * load again, which the manager serves after saving the expanded list. A second expansion
     * means the list could not be saved, and the request is dropped.
     */
    static void onPlaylistExpanded(final Playlist unexpanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && unexpanded != null && service.autoStart
                        && TextUtils.equals(service.pendingPlaylistId, unexpanded.id)) {
                    // Cleared before use, so the first expansion resends the load and a second one
                    // finds null and drops the request.
                    PendingIntent load = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    if (load == null) {
                        service.dropPendingPlay(service.getString(R.string.error_no_playlist));
                    } else {
                        service.sendLoad(load);
                    }
                }
            }
        });
    }

    /**
     * The screens get the action strings here to build their intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list to play from; playback goes on until a PLAY names a track of it. */
    public void setPlaylist(Playlist playlist) {
        // Leaves the player alone; the current track keeps playing from its own source.
        this.playlist = playlist;
    }

    /** Any change ends listening to the manager of an earlier request. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        broadcastManager.unregisterReceiver(managerErrorReceiver);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes over the network rather than from the app or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        // Preparing and Paused both count as having a track.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The now-playing text: the current track's title, or its address when it has none. */
    public String getTitle() {
        return title;
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getDuration() {
        // Preparing and Stopped both give -1, since only Playing and Paused count as prepared.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 before the track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The player seeks asynchronously, while the broadcast carries the requested position
            // right away.
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Applied by the playlist when a track ends; see Playlist.advance. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist; getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, else the list's current track, else startIndex. A PLAY for the
     * paused current track resumes it.
     */
    private void play(int index) {
        Playlist list = playlist;
        // A missing or empty list fails: the service stops, then broadcasts ERROR.
        if (list == null || list.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!list.isValidIndex(index)) {
            // For example, index -1 with current index 2 plays track 2. With no valid current
            // index it plays startIndex.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : startIndex;
        }
        AudioItem item = list.getItem(index);
        // Set before the resume check, so the list's current index always names the track that
        // plays.
        list.setCurrentIndex(index);
        // Compared by identity: only the very same item object resumes. Another object with the
        // same uri starts again from the beginning.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The previous player is released before the new one is built.
        release();
        currentItem = item;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // For example, an item with a null or empty title shows its uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up for every item but used only for non-assets: an asset plays from the
            // package even when cached.
            String cached = cachedPath(item.uri);
            streaming = false;
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = list.folder != null && list.folder.length() > 0
                        ? list.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player does not need the descriptor once setDataSource returns, so it is
                // closed at once.
                descriptor.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                // Only this branch sets streaming; it was reset above for every new track.
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync. onPrepared then moves to Playing, and onError
            // to Stopped.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad address or a player failure stops playback and reports the
            // item's title with the message.
            fail(item.title + ": " + e.getMessage());
        }
    }

    /** Plays the playlist's current track after it moved on, or stops when it has none. */
    private void playNextOrStop() {
        // -1 means advance left the playlist with no track to play.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    /** The downloaded file of a cached track, or null, also when the file is gone. */
    static String cachedPath(String uri) {
        // With no map registered for CACHE_FILE, every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String path = cache != null && uri != null && cache.isCached(uri) ? cache.getPath(uri) : null;
        // For example, a record marked cached whose file was deleted gives null, so the track
        // streams again.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist applies the repeat mode: the same track again, the next one, or none at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // COMPLETED lets the playlist apply its repeat mode.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            playNextOrStop();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards. The message uses the now-playing text.
        fail(title + ": MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; the service stays alive while a screen is bound.
        stopSelf();
    }

    /** Asks the playlist manager for the pending request's list. */
    private void sendLoad(PendingIntent load) {
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A load that can no longer be sent drops the request at once.
            dropPendingPlay(e.toString());
        }
    }

    /** Gives up a pending download-and-play with an ERROR; a new PLAY is needed. */
    private void dropPendingPlay(String message) {
        // Only a pending request is dropped, so several error paths together report at most once.
        if (autoStart) {
            setAutoStart(false);
            fail(message);
        }
    }

    /** Stopped first and the message after it, as the Stopped handler clears the title. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulled so later calls skip the old player and play builds a fresh one.
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        // Set before broadcasting, so a receiver that calls getTitle sees the new text.
        title = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    /** The shared playlist mirrors the state, so the screens can keep it with the list. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }
}
