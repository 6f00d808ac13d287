/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load reads
 * a file through Playlist.PlaylistLoader and accepts it only if it is young enough. An expand
 * rebuilds the currently held playlist from four resource string arrays, and a save writes the
 * held playlist to a file. The held playlist lives in the static loadedPlaylist, so expand and
 * save depend on an earlier load or a call to setLoadedPlaylist. Each load, expand and save
 * records a PlaylistStatus in shared preferences, which the static isLoading, isSaving and
 * isExpanding checks read from any context; results go out as local broadcasts, and a cancel
 * intent is caught in onStartCommand, which flags the running work and stops the service.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio575297_PlaylistManager extends IntentService {
    /**
     * Set in onCreate. Every broadcast below goes through it, so these methods must only run after
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR =
			"com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.ERROR";
	/**
	 * These extras are carried by the broadcasts above. EXTRA_FILENAME is also read from incoming
	 * load, expand and save intents.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS";

    // Actions
	private final static String ACTION_LOAD = "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.LOAD";
	/**
	 * This is the maximum file age for a load. Zero or negative accepts any age, and a missing
	 * extra means one day (see onHandleIntent).
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String ACTION_EXPAND = "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.EXPAND";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An expand request may carry a target filename and this flag to save the expanded playlist
	 * right after building it.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String ACTION_SAVE = "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.SAVE";

	private final static String ACTION_CANCEL = "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.CANCEL";

	private final static String PREFS_NAME = "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread assigns them, while onStartCommand and
	 * onDestroy read them and cancel work on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. Load and expand replace it before
	 * broadcasting, so receivers that call getLoadedPlaylist see the new playlist.
	 */
	private static Playlist loadedPlaylist;

    public Audio575297_PlaylistManager() {
        super("Audio575297_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio575297_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the freshness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here. The status stays as the caller
				// left it (LOADING), and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp; // age of file
					// Example: a maxAge of one day (86400000 ms) and a timestamp two hours back
					// give an age of 7200000, which is accepted as FRESH. A timestamp after now
					// gives a negative age, which is STALE unless maxAge is zero or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Return the prefix shared by this service's action names.
	public static String actionPrefix() { return "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager."; }

	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	private void savePlaylist(Playlist playlist, String filename) {
		// The flag stays true unless save returns normally. A null playlist, a null or empty
		// filename and an IOException therefore all end in ERROR_SAVING and an error broadcast.
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist goes into the shared field. onDestroy leaves that
			// field untouched while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Update our status and persist it so that it can be read through the static status checks.
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefData = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefData != null) {
			SharedPreferences.Editor edit = prefData.edit();
			if (edit != null) {
				edit.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				edit.commit();
			}
		}
	}

	// Either argument may be null if a FILENAME or PLAYLIST_ID hasn't been defined.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers set the failure status first and the broadcast
		// carries it.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
		// in a save through EXTRA_SAVE_AFTER_EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefData = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored status yet, UNKNOWN is returned. Stored values are the enum names written
		// by setStatus.
		if (prefData != null && prefData.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefData.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not cancelled.
		// Otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day. Intents from createLoadIntent
				// always pass 0, which means no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If we were cancelled *after* the playlist was loaded but before we broadcast the
					// result, we'll be ok. Otherwise, we were cancelled during the loading phase and
					// should throw out the results.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							// Keep the loaded playlist for the caller to retrieve; it is only made
							// available once we're sure that we weren't cancelled.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This extra explains why nothing was loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING when the loader reported failure.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist the static field holds. With none, it
				// fails with ERROR_EXPANDING and an error broadcast that carries no ids.
				Playlist unexpandedPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables auto-save, but a missing one does not;
					// savePlaylist then reports ERROR_SAVING.
					boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						if (unexpandedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (builder != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Sync time, password fields and the MD5 flag are copied, so
									// the expanded playlist keeps the loaded one's settings.
									builder.lastSync = unexpandedPlaylist.lastSync;
									builder.clearPassword = unexpandedPlaylist.clearPassword;
									builder.password = unexpandedPlaylist.password;
									builder.checkMd5 = unexpandedPlaylist.checkMd5;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					// If the builder is cancelled from the main thread during addTracks or build,
					// its result is discarded as CANCELLED_EXPANDING.
					if (builder == null || !builder.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving happens after the EXPANDED broadcast, so listeners see the
							// expansion before any PLAYLIST_SAVED or error broadcast.
							if (autoSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It reports a null held playlist or a missing
				// filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here rather than in the queue, so it takes effect while an earlier
			// intent is still running on the worker thread. super still queues the cancel intent,
			// which onHandleIntent ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf ends the service, which brings onDestroy, and onDestroy cancels
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
