/*
 * Shows one audio playlist as a scrollable list with a control bar, and drives playback through
 * the bound AudioService and downloads through the bound AudioCacheService. The playlist is either
 * built directly from four resource arrays in onCreate or, when Playlist.isExpandable says so,
 * loaded or expanded by the Audio575297_PlaylistManager service, whose outcome comes back as local
 * broadcasts to PlaylistManagerReceiver. Both services are bound and three receivers registered in
 * onStart and released in onStop, so paths that need a service check its reference for null first,
 * and many fall back to a plain startService intent. Row context menus set ringtones through a
 * two-step permission flow kept in pendingType and pendingIndex, share text, fetch track info into
 * dialogs 3 and 2, and manage cached downloads. Shuffle and repeat modes live in a private
 * preferences file and are pushed into both the local and the service's playlist whenever they
 * change.
 */
package com.mivorio.dev781143.app1015996;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * row-context-menu listener for AudioListAdapter; refreshList passes this to the adapter's
 * constructor three times.
 */
public class Audio575297 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Receivers are created and registered with the local broadcast manager in onStart, then
     * unregistered and set back to null in onStop, so a null field means that receiver is not
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    private static boolean sInitialized = true;

    /**
     * Shared by all instances of this screen; isParentReachable asks it with this activity and a
     * fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Resource id of the app label, -1 until onCreate looks it up; the share actions format that
     * label into the listening_to text when no track text is available.
     */
    int appLabelResId = -1;

    /**
     * Content view of dialog 2, inflated when that dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Last text given to setTitle, kept even when the title view is missing so it can be saved,
     * restored in onCreate and compared against the no_track placeholder.
     */
    private String statusText;

    /**
     * Scroll offset of the description area in dialog 2, restored after recreation and reset to 0
     * whenever new info is shown.
     */
    int infoScrollY;
    /**
     * These six strings are what dialog 2 displays; showTrackInfo or the metadata callback fill
     * them before showDialog(2), and they survive recreation through the saved state. An empty
     * artist, album, year, shoutcast text or description hides its section, while an empty title
     * falls back to a placeholder.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null is the signal for
     * onPrepareDialog(3) to start a fetch, and it is saved as a parcelable so the fetch can
     * restart after recreation.
     */
    AudioItem gettingItem;
    /**
     * The running metadata task, kept so it can be cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    AudioMetadataTask trackInfoTask;

    /**
     * Ringtone request awaiting a permission: type 1, 2 or 3 for ringtone, notification or alarm,
     * and the row index. -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * URL of the last stream whose HTML metadata failed; volatile because the task callback writes
     * it. differsFromLastBad compares against it so that stream skips the network on the next
     * request and shows basic info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager instead of the resource arrays; it
     * decides loading in onCreate, saving in onStop and ad resuming in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are there, and the flag is
     * then cleared so it plays only once.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed
     * because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the refresh item existed;
     * onCreateOptionsMenu starts the animation when it finds it set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list's playlist. After the player connection or a manager broadcast it may be the very
     * object the service plays, so changes to its index or modes can reach the service as well.
     */
    private Playlist playlist;

    /**
     * Service instance taken from the binder in playerConnection; null before the first connection
     * and after onDestroy.
     */
    private AudioService audioService;

    /**
     * Cache service instance and its bound flag, set by cacheConnection and cleared in onStop or
     * on disconnect.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;

    /**
     * Control bar views, looked up lazily on first use. seekBar and titleView are cleared in
     * onStop, and titleView also in playTrack, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for inactive indicators; both start at the same value, and
     * applyThemeColor, called at the end of onCreate and on each toolbar swatch, replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding marks a bind request in progress so onStart does not bind twice, and only
     * onStop resets it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: each hides its row entry in onCreateTrackContextMenu
     * and makes the matching case in onContextItemSelected do nothing. shareOnMenu instead decides
     * whether the share item sits in the action bar or is removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnMenu = true;
    /**
     * Current visibility phase of the current-time text while it blinks during pause.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity; the metadata callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; played once the service and
     * playlist are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // This connection handles binding to and unbinding from AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, shows its state, then reconciles playlists: a
        // non-empty service playlist with the same content replaces the local one so both share
        // one object and one current index; an empty or missing one receives the local playlist; a
        // different one leaves both untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            updateControls();

            // If the service is paused on our playlist, blink the current time
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same reset used with every playlist handover in this class: start index
                        // 0 and no automatic start.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay waits for this point because playTrack needs the service; a track from
                // the intent wins over autoPlayFirst, and both are cleared so a later reconnection
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set icons to the current audio service state
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at its data files before startCacheSync; the sync also
            // needs a playlist, so if none exists yet refreshList starts it later.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio575297_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheApi are cleared; audioCacheService keeps its value.
            cacheBound = false;
            cacheApi = null;
        }
    };

    @Override
    public void onClick(View view) {
        // Control bar clicks, chosen by view id; each branch returns once handled.
        if (view == null) return;
        int id = view.getId();

        // Play hands the whole local playlist to the service and sends the play action with the
        // playlist's current index, or 0 without a playlist, and player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            return;
        }

        // Pause and stop are sent as service actions and do nothing while no service instance is
        // known.
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // While the service plays this playlist, previous and next go to the service; otherwise
        // only the local selection moves and the rows redraw, and with no playlist a toast
        // explains.
        if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
        // with a toast naming the new state.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Three-step cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu items carry the action in the group id and the track's playlist position in the
     * item id (see onCreateTrackContextMenu). An item id of -1 goes to the superclass. A case that
     * breaks still returns true below, so the event is consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Group 14 and group 15 both play the track at the item id.
            case 14: // play
            case 15:
                playTrack(id);
                return true;
            case 1: // ringtone
                // A disabled feature breaks out of the switch, which still returns true at the
                // end.
                if (!ringtoneEnabled) break;

                // Changing system sounds needs the write-settings permission first; without it
                // requestWriteSettings keeps type and index pending and onActivityResult resumes.
                // setWithPermission then checks the storage permission before setRingtone runs.
                if (canWriteSettings()) setWithPermission(1, id);
                else requestWriteSettings(1, id);
                return true;
            case 2: // notification
                if (!notificationEnabled) break;
                if (canWriteSettings()) setWithPermission(2, id);
                else requestWriteSettings(2, id);
                return true;
            case 3: // alarm
                if (!alarmEnabled) break;
                if (canWriteSettings()) setWithPermission(3, id);
                else requestWriteSettings(3, id);
                return true;
            case 4: // share
            {
                if (!shareEnabled) break;

                // The intent stays null when the playlist or item is missing, so only a toast
                // appears and no share activity starts.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        String nowPlayingText = this.nowPlayingText(trackItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabelResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case 6: // track info
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // The fetch itself starts in onPrepareDialog(3), which reads gettingItem.
                        gettingItem = trackItem;
                        showDialog(3); // create get info dialog
                    }
                }
                return true;
            }
            case 11: { // download and play when ready
                if (playlist == null) break;

                final AudioItem trackItem = playlist.getItem(id);
                // Live streams and non-cacheable items cannot be downloaded, so the menu choice
                // does nothing for them.
                if (trackItem == null || !trackItem.isCacheable() || trackItem.mediaType.isStream())
                    break;

                // Fresh ids serve as request codes, so the play intent and the playlist reload
                // intent each get their own PendingIntent instead of matching an earlier one with
                // the same code.
                int notificationId = IdGenerator.next();
                String title = trackItem.title;

                // The play intent carries what the service needs to play this track after the
                // download: index, player type 0, playlist id, manager action prefix, the title
                // when present, and a pending intent that reloads the saved playlist file.
                Intent playIntent = new Intent("com.mivorio.dev781143.app1015996.audio.action.PLAY",
                        null, this, AudioService.class);

                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);

                if (playlist != null) playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio575297_PlaylistManager.actionPrefix());

                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TITLE", title);

                Intent loadIntent = Audio575297_PlaylistManager.createLoadIntent(this, "Audio575297_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);

                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this, notificationId,
                        playIntent, 0);

                if (pendingIntent != null) {
                    // A bound cache service gets the PendingIntent directly; otherwise the same
                    // request goes out as a DOWNLOAD intent with FROM_URI, AUTOPLAY true and the
                    // PendingIntent as extras.
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                    return true;
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Queues a download with no autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false; streams and non-cacheable items are skipped.
            case 12: { // queue
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null && trackItem.isCacheable() && !trackItem.mediaType.isStream()) {
                    String trackUri = trackItem.uri;

                    if (audioCacheService != null) {
                        audioCacheService.download(trackUri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", trackUri);
                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist == null || audioCacheService == null) break;

                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }
            case 16: { // pause if playing
                // Pause, stop and reset act on the service only when it plays this playlist's
                // content and the row is selectable; start index and auto start are reset before
                // the action intent is sent.
                if (audioService == null || playlist == null) break;

                boolean sameTrackAndContent = playlist.sameAs(audioService.getPlaylist())
                        && playlist.isSelectable(id);

                if (sameTrackAndContent) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            }
            case 17: { // stop if playing
                if (audioService == null || playlist == null) break;

                boolean sameTrackAndContent = playlist.sameAs(audioService.getPlaylist())
                        && playlist.isSelectable(id);

                if (sameTrackAndContent) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }
                break;
            }
            case 18: { // reset position
                // Reset seeks the service to 0 only for this playlist's content, while the stored
                // cache progress for the row's URL is zeroed whenever the cache service is bound.
                // changed records that something was reset, so the rows redraw.
                if (audioService == null || playlist == null) break;

                boolean sameTrackAndContent = playlist.sameAs(audioService.getPlaylist())
                        && playlist.isSelectable(id);

                boolean changed = false;

                if (sameTrackAndContent) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                    }
                    changed = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }
            case 19: { // delete
                // Deletes the cached copy of the row's URI through the bound service or a DELETE
                // intent.
                if (playlist == null) break;

                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    String trackUri = trackItem.uri;

                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(trackUri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", trackUri);

                        startService(intent);
                    }
                    return true;
                }
                break;
            }
            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen opened by requestWriteSettings.
        // If the permission is now granted and a request is pending, setWithPermission continues
        // it; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores saved state, then gets the playlist in one of three ways:
        // build it from resources now, ask the manager to load it, or wait because the manager is
        // already loading. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio575297_activity_title);

        // The control bar is inflated from its stub; NO_ID lets the inflated view keep the id from
        // its own layout.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View streamControlsView = musicControlsStub.inflate();
            if (streamControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need the click listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label is not looked up yet, so it is looked up once.
        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getResId(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores dialog, title and refresh state written by onSaveInstanceState; the keys must
        // match those written there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info, which shortens the playlist age
            // limit below to 0.
            savedShowingTrackInfo = savedShowingTrackInfo || gettingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning nothing to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // manager and any other playlist is built from resources at once.
        if (!Audio575297_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio575297_track_types, R.array.Audio575297_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age of the saved playlist: one day, or 0 when the track info dialog was
                // open or pending before recreation.
                long maximumAge = (!showingTrackInfo && !savedShowingTrackInfo) ? AlarmManager.INTERVAL_DAY : 0L;

                // The LOAD request carries the saved file name and the age limit computed above,
                // for example 86,400,000 ms for AlarmManager.INTERVAL_DAY. The result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, which onStart
                // registers.
                Intent loadIntent = new Intent("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.LOAD",
                        null, this, Audio575297_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME",
                        "Audio575297_playlist.json");
                loadIntent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maximumAge);

                startService(loadIntent);

            } else {
                // Builds from four parallel resource arrays of files, titles, descriptions and
                // types under a fixed key, with the stored shuffle and repeat modes and this class
                // name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio575297/playlist_1015996_781143_575297";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio575297_track_files, R.array.Audio575297_track_titles,
                        R.array.Audio575297_track_descriptions, R.array.Audio575297_track_types);
                resourceBuilder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // refreshList sets the adapter; the service is normally not bound yet, so autoplay
                // waits for playerConnection.
                refreshList();
            }
        } else {
            // The manager is still loading the playlist. On a fresh start expandability is recomputed; after
            // recreation it came from the bundle. An expansion still running restarts the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio575297_track_types, R.array.Audio575297_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio575297_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // User can adjust the volume of the music with the volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load();

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 2 shows track info and 3 is an indeterminate progress dialog shown
        // while info is fetched. showDialog caches each instance, and onPrepareDialog refills it
        // on every show.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Closing clears showingTrackInfo so the dialog is not
                                        // treated as open after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears gettingItem so
                        // it is neither saved nor restarted; removeDialog discards the cached
                        // instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share moves into the action bar when shareOnMenu is set and is removed otherwise; the
        // refresh item stays only when needRefresh, and a refresh animation requested earlier
        // starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the references to the fetched item and the service as
        // the activity ends.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();

        // handled false hands the item on to the superclass after local work; the shuffle items
        // set the mode and still go on, as does any id not listed.
        boolean handled = true;

        switch (id) {
            case R.id.share: {
                // Share text is the service's title, unless it is the no_track placeholder,
                // formatted into listening_to, plus the URI for a remote item; without a service
                // track it is nowPlayingText for the local current item; with neither, the app
                // label.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they only reach the superclass.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.refresh: {
                savePosition(); // Remember list position during refresh
                expandPlaylist();
                break;
            }
            case R.id.goto_current_track: {
                // Going to the current track only shows a toast here.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback info so refreshList can scroll back after the
        // screen returns.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track fields: artist, album, year, shoutcast and description
        // each show heading, divider and text only when non-empty and hide all three otherwise.
        // Dialog 3 starts the fetch for gettingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView t;

                t = infoView.findViewById(R.id.title_text);
                // An empty or missing title falls back to track_has_no_title.
                if (t != null) t.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));

                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                t = infoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                t = infoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                t = infoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                t = infoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                t = infoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackDescription);
                        t.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the
                        // description; before layout there is no content height to scroll into.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The getting track info dialog has been created
            final AudioItem theItem = gettingItem;
            // No item means the fetch was cancelled or already finished; the dialog is removed
            // through a post so this happens after the prepare call returns.
            if (theItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // For streams, a URL that failed last time, or a null URL, gets basic info at once;
            // otherwise ShoutcastInfoTask fetches the stream statistics.
            if (theItem.mediaType.isStream()) {
                if (!differsFromLastBad(theItem.uri)) {
                    showTrackInfo(theItem, TrackInfo.empty());
                } else {
                    this.gettingItem = theItem;
                    ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                        @Override
                        public void onTrackInfoRetrieved(TrackInfo trackInfo) {
                            showTrackInfo(theItem, trackInfo);
                        }

                        @Override
                        public void onHtmlMetadataError(String url) {
                            // Remembering the URL makes the next request for the same stream skip
                            // the network.
                            lastBadHtml = url;
                            showTrackInfo(theItem, TrackInfo.empty());
                        }
                    };
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(theItem.uri);
                }
            } else {
                this.gettingItem = theItem;
                AudioMetadataTask.Listener callback = new AudioMetadataTask.Listener() {
                    @Override
                    public void onMetadataRetrieved(final String title, final String artist,
                                                 final String album, final String year) {
                        // Success clears the fetch state, then on the handler replaces dialog 3
                        // with dialog 2; an empty metadata title falls back to the item's title,
                        // and the description comes from the item.
                        trackInfoTask = null;
                        gettingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = title != null && title.length() > 0 ? title : theItem.title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = theItem.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onStreamMetadataError(String url) {
                        // A failed read still shows dialog 2, with the item's own title and
                        // description.
                        showTrackInfo(theItem, TrackInfo.empty());
                    }
                };

                // Assets are opened by path, prefixed with the playlist folder when set; for
                // example folder music and uri a.mp3 give music/a.mp3. If opening fails, the fetch
                // state is cleared and only the progress dialog is removed, so no info dialog
                // appears.
                if (theItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String trackUri = theItem.uri;
                        String path = playlist.folder;

                        if (path != null && !"".equals(path)) {
                            trackUri = path + "/" + trackUri;
                        }

                        AssetFileDescriptor descriptor = getAssets().openFd(trackUri);

                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Other files are read by URI.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(theItem.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeMenuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(modeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(modeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the ringtone types, because setWithPermission passes its
            // type as the code, and pendingIndex names the row. A grant continues with
            // setRingtone; a denial or an empty result does nothing.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is dropped after any result, including codes handed to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume after a restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retention across a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The scroll offset is stored only while dialog 2
        // shows, so otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (gettingItem != null) {
            // gettingItem is saved only while a fetch runs, which lets onCreate treat the info
            // dialog as pending.
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Called when the activity has become visible. */
    @Override
    protected void onStart() {
        // Binds the player service once per start, starts and binds the cache service, registers
        // the three receivers, then shows the current state.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a second onStart before then does not bind
        // again.
        if (!serviceBound && !serviceBinding) { // we aren't currently bound
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev781143.app1015996.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 in the bind intent, as in the play intents elsewhere in this class.
            i.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download outlives this screen.
        Intent cacheIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when their field is null; onStop clears the fields, so
        // each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1015996.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connection arrives this shows the idle no-track state;
        // onServiceConnected calls it again with the service.
        updateControls();
    }

    /** Called when the activity has become invisible. */
    @Override
    protected void onStop() {
        super.onStop();

        // A playlist built by expansion is written to its file before the activity stops, unless
        // the manager is already saving or expanding it.
        if (playlistExpandable && !Audio575297_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A sync still running is cancelled, so its result does not redraw the rows of a stopped
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. serviceBinding is reset here as well so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on their next use.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred animation does not start later.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour: the control bar keeps its background and only the text colour
        // goes to applyThemeColor, where -1 again means derive it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action as group id and the row position as item id, the pairing
        // onContextItemSelected decodes. The info entry needs a real item, and the ringtone entry
        // also needs a phone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The adapter adds the cache-related entries for this position.
        AudioListAdapter.addCacheMenuItems(menu, position);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors service broadcasts onto the control bar, but only while the service plays
            // this screen's playlist; any other broadcast is ignored.
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) return;

            if ("com.mivorio.dev781143.app1015996.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other string.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                switch (playerState) {
                    // Preparing shows the service's title and the pause button and resets time and
                    // bar to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused shows play and starts blinking the current time.
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up again because onStop may have cleared it,
                        // resets the time, and blanks the title unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }

                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their playing indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1015996.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once a seek bar is known; the same value drives the
                // bar and the formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev781143.app1015996.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1015996.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped and
                // the title is not the placeholder, new text is blanked, matching the Stopped
                // case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitle(text);
            } else if ("com.mivorio.dev781143.app1015996.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing extra needed
            } else if ("com.mivorio.dev781143.app1015996.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when present.
                String message = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing extra needed
            } else if ("com.mivorio.dev781143.app1015996.SetRingtoneService.ERROR".equals(action)) {
                // Nothing extra needed
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles manager outcomes: LOADED and EXPANDED swap in the manager's playlist with
            // the stored modes, LOADED also writes it back, NOT_LOADED starts an expansion, and an
            // expanding error stops the animation.
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is decided against the old playlist, before the swap: the service has
                // no playlist or plays the same content.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio575297_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the modes from preferences, not from its file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is expanded from resources, and that request
                // saves it as well.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio575297_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing extra needed
            } else if ("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();

                // When the service's playlist is not equal to the current local one, it must at
                // least have the same content as the new one; otherwise the service keeps its
                // playlist untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    // Adjust the selected index for that item's new position
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state must be preserved
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one directly, with no index or state
            // adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Ends the fetch and, on the handler, replaces dialog 3 with dialog 2.
        trackInfoTask = null;
        gettingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stream details appear only for a real TrackInfo, tested by identity against
                    // TrackInfo.empty(): the stream name goes after a blank line below the item
                    // title, and the text lists status, current and unique listeners, peak,
                    // maximum and bitrate, one per line. Empty info shows only the item title.
                    String sep = System.getProperty("line.separator");
                    String desc = "";
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getStreamName().length() > 0) {
                            trackTitle = item.title + sep + sep + info.getStreamName();
                        } else {
                            trackTitle = item.title;
                        }
                        desc = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = desc;
                    // Blank artist, album and year hide those sections in onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    private void showConfirm(String question, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        // OK and cancel both call the same onClick listener, which tells them apart by its which
        // argument; onCancel covers the dialog being cancelled without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void setWithPermission(int type, int index) {
        // Stores the request first so the asynchronous permission result can find it. Writing the
        // sound needs external storage write permission; with it granted, the type maps to a
        // RingtoneManager type and setRingtone runs at once, then the request is cleared.
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android advises an explanation, a confirm dialog asks first; OK requests
                // the permission with pendingType as request code, while cancel or dismissal drops
                // the request.
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio575297.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;

                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The request code is the type, 1 to 3, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettings(int type, int index) {
        // Stores the request, then asks in a dialog; OK opens the system write-settings screen for
        // this app with request code 50, handled in onActivityResult, while cancel or dismissal
        // drops the request.
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirm(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev781143.app1015996"));
                                startActivityForResult(intent, 50); // see onActivityResult handler
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean differsFromLastBad(String current) {
        // False for a null URL or for the URL that last failed; with no failure recorded, any
        // non-null URL differs.
        return current != null && !current.equals(lastBadHtml);
    }

    /**
     * Builds share text from the title, then artist, album and year in brackets, then a remote item's URI, all
     * inside the listening_to string. Example: title Song, artist Band, year 1999 and uri http://h/song.mp3
     * give Song (Band, 1999) http://h/song.mp3. Without a title only the URI is used; with neither, the
     * string gets an empty argument.
     */
    private String nowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Brackets appear only when at least one of artist, album or year is present, and
            // missing parts are skipped with their commas; for example title Song with only album
            // X gives Song (X).
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }

                nowPlaying += ")";
            }

            if (item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    private SharedPreferences preferences() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev781143.app1015996.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored name with SEQUENTIAL as default. valueOf never returns null, so the
        // playlist and service fallbacks run only when preferences() returns null; a stored name
        // that is not a ShuffleMode constant throws.
        SharedPreferences preferences = preferences();

        Playlist.ShuffleMode mode = null;

        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the default repeat mode.
        SharedPreferences preferences = preferences();

        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, with the
        // playlist's state name and current index. Nothing is written without a layout manager;
        // commit writes synchronously.
        int position = RecyclerView.NO_POSITION;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
        }
        if (position != RecyclerView.NO_POSITION) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Runs the cache sync once both the cache service and the playlist are there. */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call and swaps the playlist into it afterwards, starts
        // a cache sync, scrolls back to the saved listIndex, then runs any pending autoplay.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio575297));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position =  prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay here starts only when the service is stopped, or paused on different
            // content, so a track already playing or paused for this playlist is left alone;
            // autoPlayTrack is consumed even when nothing plays.
            if (autoPlayTrack >= 0) {
                boolean sameContent = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameContent = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameContent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayFirst is already false.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a fresh playlist built only from this screen's key, modes and id,
        // then asks it to fill it from the four resource arrays and save the result to the JSON
        // file. The outcome arrives as PLAYLIST_EXPANDED or ERROR; the refresh animation starts
        // now or once the menu exists.
        Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio575297_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio575297/playlist_1015996_781143_575297";
        builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio575297_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio575297_track_files);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio575297_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio575297_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio575297_track_types);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME",
                "Audio575297_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Applies the mode to the service, the local playlist, the icon and preferences. Menu
        // choices pass null, so only the control-bar toggle shows a toast.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
        // reshuffled only when there is no local playlist or the two do not have the same tracks.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The rows show the new order, as after previous and next.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows redraw so they show the new order.
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIcon(mode);

        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String s) {
        if (s == null || s.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    private void playTrack(int index) {
        // The index is set on the local playlist first, even when nothing can be played. Playback
        // needs an adapter item at that index and a service instance; the whole playlist then goes
        // to the service and the play action names the index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped so setTitle looks it up again.
            titleView = null;

            // If the connection is not up, the same intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575297.PlaylistManager.action.SAVE",
                null, this, Audio575297_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME",
                "Audio575297_playlist.json");
        Audio575297_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingOurPlaylist() {
        // Compares content through sameAs, not object identity.
        return audioService != null &&
                playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; otherwise play shows.
        boolean playing = isPlaying && isPlayingOurPlaylist();

        // Switch play/pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String time) { // used for X:XX, etc.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) { // used for X:XX, etc.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitle(String s) {
        // statusText is updated even when the view is missing, so saved state and placeholder
        // checks see the latest title.
        statusText = s;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void updateControls() {
        // Looks the seek bar up fresh and returns if it is missing. Without a service on this
        // playlist it shows the idle state: disabled bar, 0:00 times, no_track title, no blink,
        // redrawn rows.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingOurPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int dur;

            // The bar's maximum is the track duration, so progress values are positions in the
            // unit the service reports.
            seekBar.setMax(audioService.getDuration());

            // The service title is set only over the placeholder or an unknown title, so text set
            // by a NOW_PLAYING broadcast stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTitle(audioService.getTitle());
            }

            int position = audioService.getPosition();
            // -1 from getPosition or getDuration shows as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            dur = audioService.getDuration();
            setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");

            // Keep the seekbar updating while playing
            if (audioService.isPlaying()) {
                // Starts the once-per-second progress updates while playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    // User is changing the position
                    if (isPlayingOurPlaylist()) {
                        // Dragging seeks the service only for this playlist; the time label
                        // follows the thumb either way.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    private boolean hasPhone() {
        // Without a telephony service the device counts as having a phone; otherwise
        // PHONE_TYPE_NONE means no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M there is no runtime check, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String typeLabel(int ringtoneType) {
        // Only the three RingtoneManager types have labels and any other value throws
        // IllegalArgumentException; setRingtone passes only those three.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /** Sets the ringtone. */
    private void setRingtone(int index, int ringtoneType) {

        // Checks in order, each failing with a toast: external storage mounted, a playlist, a
        // valid index, not a stream, and a phone for the ringtone type. SetRingtoneService then
        // receives the item, the playlist folder and the type, and its outcome is broadcast to
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.mediaType.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                    Toast.LENGTH_LONG ).show();
            return;
        }

        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void stopBlink() {
        // Forces the time visible again because blinking may have left it hidden; it needs the
        // time view to be known.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time on and off while paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current time and flips blinkOn for the next run; with no
            // time view nothing changes.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service plays; once playback stops, the seek
            // bar is cleared or the service is gone, the chain ends.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void applyThemeColor(int color) {
        // -1 takes the toolbar theme's colour, and if no toolbar theme resolves activeColor keeps
        // its value. inactiveColor is a tint of activeColor from that theme, or equal to it
        // without one. Buttons and time labels get the active colour; shuffle and repeat start
        // inactive and are recoloured by updateShuffleIcon and updateRepeatIcon.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.toolbarColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.tint(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the icon to active; any other mode resets the shuffle drawable in
        // the inactive colour.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are active-coloured,
        // while OFF and any other mode are inactive.
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void startRefreshAnimation() {
        // Puts a progress view in place of the refresh item; if the item is not there yet,
        // startProgressWhenReady remembers the request for onCreateOptionsMenu.
        boolean pending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Restores the normal refresh item and drops any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the cache service's records for each playlist row in line with the files on disk and,
     * with a service, with playback. It runs in the background and reports whether anything
     * changed; onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575297 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Download files count only when storage is readable; queued downloads resume only
            // when storage is available.
            boolean enabled = CacheSettings.isStorageReadable();
            boolean queueEnabled = CacheSettings.isStorageAvailable();

            if (activity.audioService != null) {
                // The current item counts only for the same content; otherwise it is an empty item
                // for isSame to compare against.
                boolean sameContent = activity.playlist.sameAs(activity.audioService.getPlaylist());
                AudioItem current = sameContent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int length = activity.playlist.size();

                for (int i = 0; i < length && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    boolean isCurrentItem = item.isSame(current);

                    // For tracked URIs, a downloaded flag whose file is gone is cleared, and a
                    // DOWNLOADED status without the flag sets the flag when the file exists or
                    // falls back to NONE when not. Example: a row marked downloaded whose file was
                    // deleted ends with the flag false.
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {
                            String path = cacheItem.fileName;
                            boolean hasDownload = enabled &&
                                    activity.audioCacheService != null &&
                                    (path != null && path.length() > 0) &&
                                    new File(activity.audioCacheService.getFilePath(path)).exists();

                            if (!hasDownload) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                String path = cacheItem.fileName;
                                boolean hasDownload = enabled &&
                                        activity.audioCacheService != null &&
                                        (path != null && path.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(path)).exists();
                                if (hasDownload) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.Status state = cacheItem.state;
                        // QUEUED rows restart their download when storage is available; PLAYING or
                        // STREAMING rows that are not the service's current item become STOPPED.
                        if (queueEnabled && (state == CacheItem.Status.QUEUED)) {
                            if (item.isCacheable() && !item.mediaType.isStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                            if (!sameContent || !isCurrentItem) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item gets STREAMING, PLAYING or PAUSED from the service, and
                    // each such update counts as a change.
                    if (sameContent && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                    ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run.
                int length = activity.playlist.size();
                for (int i = 0; i < length && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.uri;
                    if (activity.audioCacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.downloaded) {
                            String path = cacheItem.fileName;
                            boolean hasDownload = enabled &&
                                    activity.audioCacheService != null &&
                                    (path != null && path.length() > 0) &&
                                    new File(activity.audioCacheService.getFilePath(path)).exists();

                            if (!hasDownload) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                            String path = cacheItem.fileName;
                            boolean hasDownload = enabled &&
                                    activity.audioCacheService != null &&
                                    (path != null && path.length() > 0) &&
                                    new File(activity.audioCacheService.getFilePath(path)).exists();
                            if (hasDownload) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows redraw only for a change reported by an uncancelled task.
            Boolean change = (Boolean) result;
            if (!isCancelled() && change && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
