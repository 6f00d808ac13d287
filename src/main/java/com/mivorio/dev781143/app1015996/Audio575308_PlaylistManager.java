package com.mivorio.dev781143.app1015996;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. Status is persisted in private shared preferences and results are sent through
 * LocalBroadcastManager, so only receivers in this process get them.
 */
public class Audio575308_PlaylistManager extends IntentService {
    // All the actions that this service can handle
    public static final String ACTION_PREFIX = "com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager."; //$NON-NLS-1$
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager"; //$NON-NLS-1$
    private static final String STATUS_SP_KEY = "STATUS"; //$NON-NLS-1$
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    // Maximum age of a loaded playlist file; zero or less accepts any age
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    // These IDs of string array resources are passed from the client to PlaylistManager.
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    // EXTRA_SAVE_AFTER_EXPANDING together with EXTRA_FILENAME can be added to EXPAND intents to save the playlist after expanding it
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    // The status extra describes the status when an error or a failed load is broadcast
    public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    // Actions used only when broadcasting status changes
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    /**
     * The current playlist is static, shared by all service instances and by callers of the static
     * accessors.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // EXPANDING counts as both loading and saving, because an expansion may end with a save.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Convenience method to determine when any playlist is being loaded
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Convenience method to determine when any playlist is being saved
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an PlaylistManager action to load the given filename and returns the intent
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager broadcaster;

    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * The constructor creates the labelled intent service
     */
    public Audio575308_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio575308_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillisecs
     * @param location
     */
    private Playlist loadPlaylist(String location, long maxAgeMillisecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, location);
                // A cancelled or failed load without an exception leaves the status as the caller
                // set it (LOADING) and returns null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The age is measured from a clock read taken before load, so the time spent
                    // loading does not count. For example, with a limit of 86,400,000 a gap of
                    // 3,600,000 is fresh. A negative gap, meaning a timestamp in the future, is
                    // stale unless the limit is zero or less.
                    long difference = nowMillisecs - playlistStore.timestamp;
                    if (maxAgeMillisecs <= 0L || ((difference >= 0L) && (difference <= maxAgeMillisecs))) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String location) {
        // A null playlist or a null or empty location skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && location != null && !"".equals(location)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, location);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, location);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
    }

    /**
     * Stores the current status in the app's shared preferences
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in a field for broadcastError and persisted so that readStatus can
        // report it from any context. commit writes synchronously, so the stored value is current
        // before any broadcast that follows.
        status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_SP_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error
     * @param extraFilename The file name, or null
     * @param extraPlaylistId The playlist ID, or null
     */
    private void broadcastError(String extraFilename, String extraPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (extraFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
        }
        if (extraPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status from the app's shared preferences
     * @param contextWrapper A context wrapper such as an activity from which to read the preferences
     * @return
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_SP_KEY)) {
            // Stored values are enum names. Renaming a PlaylistStatus constant makes valueOf throw
            // for a value written earlier.
            result = PlaylistStatus.valueOf(sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Create the broadcaster in onCreate because it needs a context
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager. onCreate runs before any intent is handled, so it is
        // set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the playlist loader unless its saving
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel the playlist builder if it is still active
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is the handler called when a client invokes startService; it runs on the service's worker thread
     * and handles the queued intents one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from the given file
                setStatus(PlaylistStatus.LOADING);
                final String location = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without this extra gets a one-day limit. createLoadIntent always
                // passes 0, which accepts a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (location != null && !"".equals(location)) { //$NON-NLS-1$
                    Playlist result = loadPlaylist(location, maxAgeMillisecs);
                    // The cancel check comes before the null-result check, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(location, null);
                        return;
                    }
                    if (result == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, never
                        // FRESH.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, location);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static and outlives this service instance. It changes
                        // only on a successful load, so a failed load keeps the previous playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, location);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // An empty or missing filename is reported as ERROR_LOADING without attempting
                    // a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(location, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a later setCurrentPlaylist does not change the
                // playlist being expanded.
                Playlist playToExpand = currentPlaylist;
                if (playToExpand != null) {
                    String playlistId = playToExpand.id;
                    Playlist result = null;
                    // Missing extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String location = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A missing filename is null, which passes this test. The save then runs and
                    // reports ERROR_SAVING with no filename.
                    if (!"".equals(location) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) { //$NON-NLS-1$
                        save = true;
                    }
                    // If the service has been cancelled then don't start to construct anything in memory
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playToExpand.id);
                    } else if (playToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(playToExpand.id, playToExpand.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistBuilder.author = playToExpand.author;
                                playlistBuilder.imageUrl = playToExpand.imageUrl;
                                playlistBuilder.description = playToExpand.description;
                                playlistBuilder.link = playToExpand.link;
                                result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence even when a result was already built.
                    if (playlistBuilder != null && (playlistBuilder.isCancelled())) {
                        // If the expansion actually stopped due to the cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist that was expanded to the audio service
                        AudioService.onPlaylistExpanded(playToExpand);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces currentPlaylist before the broadcast,
                            // so receivers calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after EXPANDED is broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, location);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries neither extra.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation here, since intents passed to onHandleIntent
        // are queued behind the one currently being handled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
