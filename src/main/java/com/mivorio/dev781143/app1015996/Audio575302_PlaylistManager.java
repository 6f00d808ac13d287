/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * caught earlier in onStartCommand, on the main thread, so it can reach a job that is already
 * running. Each step's status is kept in a volatile field and also committed to a private
 * SharedPreferences file, which lets the static isLoading, isSaving and isExpanding checks read it
 * from other components. The loaded or expanded playlist is kept in a static field that callers
 * share. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name.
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
 * background thread and reports the results through local broadcasts.
 */
public class Audio575302_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so any job this instance handles afterwards
	 * is also reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio575302_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super(Audio575302_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies the limit only
	 * when it is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.LOAD", null, context,
				Audio575302_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an IO error.
	 * Each of these sets a status except cancellation and failure, which leave it at LOADING.
	 * Example: with a limit of 86400000 ms and a timestamp two days old, age is 172800000, which
	 * exceeds the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the load, so age is measured from the start of the load and not
				// from its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The prefix ends with a dot; dropping that last character gives the SharedPreferences file
	 * name that both setStatus and readStatus use.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING then SAVED and a PLAYLIST_SAVED broadcast with the filename
	 * is sent, or ERROR_SAVING if an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This reuses the shared loader field; onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current field, so callers must call setStatus first.
	 * FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when there is no preferences file or no STATUS key.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this being set, so the helper methods need onCreate to have
		// run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; a pending or running load is marked
		// cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS",
						AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A cancel request or a cancelled load or expand is reported instead of the load result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} else if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from four string-array resources and copies the id, title
				// and metadata from the current playlist. Resource ids default to 0 when the extra
				// is missing.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					int filesResId = intent.getIntExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME");
					// A null filename passes the first test, because "".equals(null) is false; if
					// the flag is set, savePlaylist then reports ERROR_SAVING.
					boolean alsoSave = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null)
						newPlaylist = null;
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// If the expander was cancelled while building, the request is reported as
					// CANCELLED_EXPANDING and no result is sent.
					if (expander == null || !expander.isCancelled()) {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylist.id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the old playlist, and this happens before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								i.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (alsoSave)
								savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has no extras.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist treats null as an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander once more,
				// sparing a loader that is saving.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
