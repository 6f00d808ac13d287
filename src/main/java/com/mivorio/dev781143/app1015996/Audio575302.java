/*
 * Runs the audio list screen: it shows this screen's playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and drives the transport
 * controls, the seek bar and the shuffle and repeat indicators. The playlist is built from
 * resource arrays at once, or it arrives later from Audio575302_PlaylistManager, which reports
 * load, expand, save and error results as local broadcasts to PlaylistManagerReceiver. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them in turn. currentPlaylist, audioService and audioCacheService are shared by
 * every handler, and the shuffle and repeat modes are kept in SharedPreferences and pushed onto
 * both the local and the service playlist. Row context menus set ringtones through a permission
 * flow, share, show track info through dialogs 3 and 2, and run cache actions, while CacheSyncTask
 * checks cache entries against files on disk in the background.
 */
package com.mivorio.dev781143.app1015996;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * Receives clicks on the control buttons through View.OnClickListener, and row taps and row
 * context menus through the two AudioListAdapter callbacks. The adapter is built in refreshList
 * with this activity passed as both listeners.
 */
public class Audio575302 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * One static instance shared by every instance of this screen, and read only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set only from onToolbarSwatchReady when the swatch gives a window color other than -1, and
     * then used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means the label resource is not resolved yet. onCreate fills it through
     * AppLabels.getResId, and both share paths use it as fallback text when no track text can be
     * built.
     */
    int appLabelResId = -1;

    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true the list
     * comes from the playlist manager, onCreateOptionsMenu keeps the refresh item, onStop saves
     * the playlist file and onRestart resumes ads. The value survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item is
     * removed. showRefreshProgress and hideRefreshProgress only change the action view while it is
     * set.
     */
    private MenuItem refreshItem;

    /**
     * Keeps the refresh item in the options menu. It is set when the list is expandable and saved
     * under "NeedRefreshAction", so a recreated screen keeps the item.
     */
    private boolean refreshPending;
    /**
     * Records that a spinner was asked for before the menu existed. onCreateOptionsMenu reads it
     * and shows the spinner then, and it survives recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * The list shown in the rows. It can be a different object from the service's list.
     * onServiceConnected swaps in the service's object when sameAs matches, so both then share one
     * current index and playback state.
     */
    private Playlist currentPlaylist;
    /**
     * Cancelled and cleared in onStop, so its onPostExecute sees isCancelled() and leaves the rows
     * alone.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheTask;

    /**
     * Set while the track-info dialog (id 2) is showing and cleared by its OK and cancel handlers.
     * It is saved across recreation, and it selects a zero max age for the playlist load in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are filled by showTrackInfo or by the tag listener in onPrepareDialog,
     * read by onPrepareDialog(2), and saved and restored through the instance-state bundle. An
     * empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog. It is captured in onSaveInstanceState
     * only while the dialog shows, and it is restored by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The item whose track info is being looked up. onSaveInstanceState stores it under
     * "GettingTrackInfo", so a recreated screen restarts the lookup when dialog 3 is prepared
     * again. Each finished or cancelled lookup clears it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is kept so that cancelling dialog 3 or destroying the activity
     * can call cancel(true) on it.
     */
    AudioMetadataTask trackInfoTask;
    /**
     * The stream URI whose metadata fetch last failed. isDifferentHtml compares against it, so the
     * same stream skips the fetch next time. It is volatile, so a write from another thread is
     * seen by the main-thread read.
     */
    volatile String lastBadHtml;

    private View infoView;

    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists. Several
     * handlers compare it with the R.string.no_track placeholder to decide whether to overwrite or
     * blank the title.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pair holds -1 when no request is waiting. Otherwise it holds the action code (1
     * ringtone, 2 notification, 3 alarm) and the row index, kept across the permission dialog and
     * the write-settings screen round trip that returns with request code 50.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start with the same value until applyColors runs. primaryColor tints the active
     * controls and text, and secondaryColor tints the shuffle and repeat icons in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set when the playback service connects and cleared in onDestroy. Most handlers check it for
     * null, since clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind twice and onStop unbinds even a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu and the share action. Each starts as true, and the
     * ringtone entry also needs hasCellularService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;

    /**
     * The visibility phase of the blinking current-time text. It is flipped on each blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the main thread. Lookup callbacks post
     * their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate. -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Autoplay requests. autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra,
     * with -1 meaning none, and autoPlayPending asks for track 0. Whichever of onServiceConnected
     * or refreshList runs with both a playlist and a service present consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and in playTrack, and released in onStop. On connect it redraws the
     * controls, brings the service playlist and currentPlaylist into line, and runs any waiting
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. audioService is still
            // checked for null below, because get() may not return the service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Redraws first, so the seek bar and buttons show the service state before the
            // playlist adoption below changes anything.
            updateUi();

            // If the service is paused on this very list, the time text starts blinking, as it
            // does on a Paused broadcast.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. If the service has no list or an empty one, it gets ours without
            // starting playback. If it holds a sameAs match, we adopt its object so index and
            // state are shared. If it holds some other list, the service is left as it is.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.sameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // and the adapter is pointed at the same object so the highlighted row
                    // matches.
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Runs after the playlist adoption above, so playTrack hands the service the list
                // just chosen. An explicit track index takes priority over a plain autoplay
                // request, and both flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preference, not the service, because setShuffleMode and
            // setRepeatMode always write the preference.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Bound in every onStart and released in onStop. On connect it opens the cache files and
     * starts a cache sync if the playlist is already known.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The two file names are passed as they stand to the cache service before any sync
            // reads its entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio575302_cache.dat");
            // Does nothing while currentPlaylist is still null. refreshList calls startCacheSync
            // again once the list arrives, so the sync starts when the second of the two becomes
            // ready.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * BlinkHelper calls this runnable repeatedly between start() and stop(). It runs while
     * playback is paused on this list.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility, so the time text blinks at whatever period BlinkHelper
                // uses. resetBlink forces it visible again when the blinking stops.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pulls the position from the service and reschedules itself every 1000 ms while the service
     * reports playing. The loop ends once playback stops, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position. That case is shown as
                // "0:00" instead of a formatted negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus the non-empty artist, album and year in
     * brackets, then the URI for remote items. With no title it uses just the URI. For example,
     * title "Song", no artist, album "Best" and year "2001" gives "Song (Best, 2001)", and the
     * whole text is placed into R.string.listening_to.
     */
    private String nowPlayingText(AudioItem nowPlayingItem) {
        String title = "";
        if (nowPlayingItem != null) {
            String trackTitle = nowPlayingItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = nowPlayingItem.artist;
                String albumName = nowPlayingItem.album;
                String yearText = nowPlayingItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                title += trackTitle;
                // The separators depend on which fields exist. Artist "A" with year "1999" gives "
                // (A, 1999)", and year alone gives " (1999)", so no leading comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }

                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasYear) {
                        title += yearText;
                    }

                    title += ")";
                }

                // Remote items append their URI after a space, so the share text also carries the
                // stream address.
                if (nowPlayingItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += nowPlayingItem.uri;
                }
            } else {
                String trackUri = nowPlayingItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    title = nowPlayingItem.uri;
                }
            }
        }

        // A null item or one without title or URI still returns the formatted string, with an
        // empty argument.
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Entry point for the three sound actions, once write-settings access is known. It stores the
     * request, then checks the storage permission. If the permission is missing, it shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult finishes the
     * work with the same request code. If the permission is granted, the request is carried out at
     * once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every outcome except the positive button clears the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was stored above, so the positive button asks
                                // the system with the same code and onRequestPermissionsResult can
                                // tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio575302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returning leaves the pending pair in place for the permission result callback.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Only codes 1, 2 and 3 reach setRingtone. Any other code falls through and just clears
        // the pending pair.
        switch(requestCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener, which clears the pending request too.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with live-stream metadata, or with TrackInfo.empty() when no fetch was made. The
     * UI work is posted to handler, which was created on the main thread with the activity.
     */
    void showTrackInfo(AudioItem item, TrackInfo result) {
        // The fields are cleared at once, in the caller's thread, so a recreation after this point
        // does not restart the lookup from a saved "GettingTrackInfo".
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) is shown
                    // with the new values.
                    removeDialog(3);
                    String remarks;
                    // The comparison is by identity, so only the exact instance
                    // TrackInfo.empty() returns is treated as "no metadata".
                    if (result != null && result != TrackInfo.empty()) {

                        String crlf = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream name "Jazz" give "Radio", two
                        // line separators, then "Jazz". An empty stream name leaves just the item
                        // title.
                        remarks = result.getStreamName().length() > 0 ? item.title + crlf + crlf + result.getStreamName() : item.title;
                        trackInfoTitle = remarks;
                        // Five lines go into the stream section: online or offline status, current
                        // and unique listeners, peak listeners, max listeners and bitrate, each
                        // from a string resource and joined by the platform line separator.
                        remarks = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + crlf + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        remarks = "";
                    }

                    trackInfoShoutcast = remarks;
                    // A stream lookup gives no tags, so artist, album and year are blanked. That
                    // hides those sections instead of showing values left from an earlier item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses the dialog created by onCreateDialog(2). onPrepareDialog
                    // then copies the fields set above into its views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the existing icon in primaryColor. SEQUENTIAL and any other mode reset
     * the drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling both when turning
     * shuffle on. It then redraws the rows, updates the icon, stores the mode name under
     * "PLAYLIST_MODE" and shows a toast when a non-empty message is given. Options-menu callers
     * pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // The service list is shuffled separately only when hasSameTracks reports an
                    // order different from currentPlaylist. This keeps a second shuffle off a list
                    // that already follows the order set above.
                    if (!servicePlaylist.hasSameTracks(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The rows show the new order, as after previous and next.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes at once, so a getSavedShuffleMode call straight after, such as
                // the next shuffle click, reads the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable. ALL_TRACKS and ONE_TRACK are tinted
     * primaryColor, and OFF and any other value use secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = this.findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch(repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Sets the mode on the service and on the local list, updates the icon, then stores the name
     * under "REPEAT_MODE", which getSavedRepeatMode and the repeat button cycle read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause is shown only when the service plays and its
     * list is this screen's list, so playback of another screen's list shows play here. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to the last failed stream, and then
     * onPrepareDialog shows the empty info at once instead of fetching again.
     */
    private boolean isDifferentHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * Used when Settings.System.canWrite is false on API 23 and later. The positive button opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then checks access again and resumes the stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The scheme-specific part must be this app's package name, or the
                        // settings screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1015996"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Points the service's playlist at the freshly loaded one, keeping the current track where possible.
    private void synchronizeWithService(Playlist playlist) {
        // Callers have already stored the new list in currentPlaylist, so both comparisons below
        // are against the freshly loaded list. With no service or no list, nothing happens.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When the service's list is not equal to the new one but still sameAs it, the
                // current track is carried over by index. When it is not sameAs at all, the method
                // returns without handing the list to the service, so playback of another list is
                // left alone.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.sameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. Example: the index is 4 but row 4 now holds another
                    // item, so the item is searched for in the new list by identity and then by
                    // URI. If both searches miss, index stays -1 and the current index is not set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so the row for a paused or
                // playing track draws correctly after a reload.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // This runs even when the service had no playlist, so a first load always becomes the
            // service's list. startIndex is cleared because this is a new list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Does nothing for null or empty text. Otherwise it reuses the single Toast, so a rapid second
     * message replaces the first.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }

        }
    }

    /**
     * -1 means no color was given, and primaryColor then comes from the toolbar theme's color when
     * the theme attribute resolves. secondaryColor starts equal to primaryColor and becomes a tint
     * of it when a toolbar theme exists. Each control found in the layout is then tinted, and
     * controls that are absent are skipped.
     */
    private void applyColors(int toolbarWindowColor) {
        if (toolbarWindowColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.toolbarColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarWindowColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.tint(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own long toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(trackIndex)) {
                item = currentPlaylist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.mediaType.isStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!this.hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The total-time view is found lazily and cached. If the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Marks the row as current, hands the whole list to the service with autostart off, and sends
     * the service's play action with the row index. The adapter item is only checked for presence,
     * so a row the adapter can't return sends nothing to the service.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateUi take the service's title, since a null
            // titleView is one of the conditions it checks before setting the title.
            titleView = null;
            // When not yet bound, the play intent is also used to bind. onServiceConnected then
            // redraws, and a bound service redraws at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }

    }

    /**
     * The current-time view is found lazily and cached. resetBlink needs this cache, because it
     * only acts once the view is known.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts. Any other type
     * throws IllegalArgumentException, and setRingtone only ever passes the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the no_track comparisons
     * elsewhere still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids identify the action and the item id carries the row position: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 the cache actions. onContextItemSelected switches on the same
        // numbers.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            // The header uses the item's title when the row has an item. The track-info entry is
            // offered only then, since the lookup needs the item.
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Adds the cache entries (groups 11 to 19) for this row, using the same position as
            // item id.
            AudioListAdapter.addCacheMenuItems(menu, position);
        }
    }

    /**
     * Hands the playlist manager an empty playlist carrying this screen's key, id and saved modes
     * through a static setter, then sends EXPAND with the four resource arrays and the JSON file
     * name, asking it to save afterwards. The outcome returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio575302_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio575302/playlist_1015996_781143_575302";
        builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        // The id is the class name, the same as the list built in onCreate, so lists from either
        // path carry one id.
        builder.id = this.getClass().getName();
        Audio575302_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575302_track_files);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575302_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575302_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575302_track_types);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575302_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService(intent);

        this.showRefreshProgress();
    }

    /** Runs the cache sync once both the cache service and the playlist are there. */
    private void startCacheSync() {
        // Called from the cache connection and from refreshList, and it runs only when both the
        // cache service and a playlist exist. Each call starts a new task without cancelling an
        // earlier one, and onStop cancels the latest.
        if (audioCacheService != null && currentPlaylist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It starts a cache
     * sync, scrolls to the row saved by savePlaylistState, and then handles autoplay. Autoplay
     * starts only if the service is stopped, or paused on another list, so playback in progress is
     * not interrupted. Once a playlist and a service are both present, the flags are cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio575302));
            } else {
                AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(currentPlaylist);
                }
            }
            startCacheSync();

            // getPreferences is this activity's private file, separate from the named file
            // getPrefs returns. Both "listIndex" here and the keys in savePlaylistState live
            // there.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (currentPlaylist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = currentPlaylist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

    }

    /**
     * The named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev781143.app1015996.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences present, the stored name, defaulting to OFF, is passed to valueOf, which
     * requires an exact RepeatMode constant name. The fallback chain of playlist, then service,
     * then OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with the key "PLAYLIST_MODE" and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, and, when a
     * list exists, its playback state name and current index. Nothing is stored when there is no
     * layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible. It is stored as 0 so refreshList scrolls to
            // the top instead of an invalid position.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * False until the service connects and whenever the service holds a list that is not sameAs
     * this one. Many controls and broadcasts use this check to decide whether they apply to this
     * screen.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && currentPlaylist != null && currentPlaylist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE, as on devices
     * without telephony, hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout. If the menu is not built yet,
     * progressPending records the request and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    /**
     * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not show a
     * stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    /**
     * Looks up the seek bar each time, since onStop clears it. When this list is the service's
     * list, it shows duration, position and title, starts the one-second updater while playing and
     * installs the seek listener. Otherwise it disables the seek bar, zeros the times, shows
     * no_track, stops blinking and redraws the rows.
     */
    private void updateUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // set or the text is the placeholder. Text set earlier by a NOW_PLAYING_TEXT
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getTitle());
                    }

                    int currentTime = audioService.getPosition();
                    String formattedTime;
                    // -1 from getPosition means no position is known, and it is shown as 0 and
                    // "0:00" instead of a negative formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        formattedTime = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }

                    setCurrentTime(formattedTime);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Update every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls from the updater and the
                        // broadcasts, so only drags seek. The time text follows the thumb even
                        // when the seek is not sent.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            Audio575302.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The listener is installed on every call. Each new one replaces the last, since a
                // SeekBar holds a single change listener.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Hands currentPlaylist to the manager through its static setter, then sends SAVE with the
     * same JSON file name used for load and expand. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.SAVE", null, this, Audio575302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575302_playlist.json");
        Audio575302_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Acts only when the current-time view has been found. It stops the blinker and leaves the
     * time visible, whatever phase the blink was in.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play re-hands the list and plays its current row, or row 0
     * without a list. Prev and next ask the service when this list is active, and otherwise only
     * move the local current row and redraw. Shuffle toggles between two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: after a prev click while another list was playing moved the local
                    // row to 2, play here starts row 2 of this list.
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is sent with play, as in onStart and in the autoplay intent.
                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Without the service on this list, previous and advance only move the list's
                    // own index. The redraw shows the new row, and nothing plays.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getSavedRepeatMode()) {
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
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio575302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When access is
     * now granted, the stored request resumes through setSoundWithPermission, which may still ask
     * for the storage permission. When it is not granted, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the row position, and -1 goes to the superclass. Groups 1 to 3 go
     * through the write-settings and storage checks, 4 shares, 6 opens track info, and 11 to 19
     * are cache and playback actions. A case that breaks out of the switch returns true at the
     * end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            Intent intent = null;
            boolean handled = true;
            switch(item.getGroupId()) {
                case 1:
                    // When the menu flag is off, the break still reports the item as handled.
                    if (ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, menuItemIndex);
                            return true;
                        } else {
                            this.requestWriteSettings(1, menuItemIndex);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, menuItemIndex);
                            return true;
                        } else {
                            this.requestWriteSettings(2, menuItemIndex);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, menuItemIndex);
                            return true;
                        } else {
                            this.requestWriteSettings(3, menuItemIndex);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                // Uses the row's item, not the service's current track, so sharing
                                // works for any row.
                                String shareText = this.nowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Only stores the item and shows the progress dialog.
                            // onPrepareDialog(3) reads pendingItem and starts the lookup that fits
                            // the item type.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        // Download-and-play applies only to cacheable items that are not live
                        // streams. Other rows just return true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isStream()) {
                            // A separate IdGenerator.next() value goes to each PendingIntent, so
                            // the autoplay and load intents are not merged into one by the system.
                            int autoplayRequestCode = IdGenerator.next();
                            String trackTitle = audioItem.title;
                            // The autoplay intent targets AudioService's play action with the row
                            // index, player type 0, the playlist id, the manager's action prefix
                            // and the title when present. It also carries a PendingIntent that
                            // starts the manager's load of the playlist JSON.
                            Intent autoplayIntent = new Intent("com.mivorio.dev781143.app1015996.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", menuItemIndex);
                            autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_MANAGER_PREFIX", Audio575302_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio575302_PlaylistManager.createLoadIntent(this, "Audio575302_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The cache service fires this PendingIntent later. A null result
                            // means no download is started and an error toast is shown.
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent with the URI, AUTOPLAY true and the
                                // PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(intent);
                                }
                                break;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    return true;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        // Plain download, with the same cacheable and non-stream check as group
                        // 11, but with AUTOPLAY false and no PendingIntent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service. There is no intent fallback, so
                    // the tap is only consumed while it is unbound.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Both group 14 and group 15 play the row through playTrack.
                    this.playTrack(menuItemIndex);
                    break;
                case 16:
                    // Pause and stop are sent only when this list is the service's list and the
                    // row is selectable, with autostart off so the service does not resume by
                    // itself.
                    if (audioService != null && currentPlaylist != null && currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isSelectable(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isSelectable(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 18:
                    // Rewind to the start. On the active list it seeks the service to 0 and also
                    // zeros the cached progress. On another list it only zeros the cached
                    // progress, found through getUrl. When neither applies, handled is false and
                    // the rows are not redrawn.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isSelectable(menuItemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUrl(menuItemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUrl(menuItemIndex), 0);
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state, then
     * picks the playlist source. If the manager is already loading, the screen waits for its
     * broadcast. An expandable list sends LOAD to the manager, and any other list is built at once
     * from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean restorePending = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio575302_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout, which
            // onToolbarSwatchReady later looks up.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not resolved yet. A later onCreate on the same instance does not resolve it
        // again.
        if (appLabelResId == -1) {
            appLabelResId = AppLabels.getResId(this);
        }

        if (savedInstanceState != null) {
            // The presence of the parcelable tells a lookup was running. pendingItem is restored,
            // so restoring dialog 3 runs onPrepareDialog(3) and restarts the fetch.
            boolean gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo") != null;
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if (gettingTrackInfo) {
                this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, so the controls do not flash no_track before the
            // service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            restorePending = gettingTrackInfo;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;
        if (!Audio575302_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575302_track_types, R.array.Audio575302_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // 24 hours is 86,400,000 ms. A max age of 0 is sent instead while a track-info
                // dialog is showing or being restored.
                long maxAge = !this.showingTrackInfo && !restorePending ? TimeUnit.HOURS.toMillis(24L) : 0L;
                intent = new Intent("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.action.LOAD", null, this, Audio575302_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575302_playlist.json");
                intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio575302/playlist_1015996_781143_575302";
                // Non-expandable lists are built directly from the four parallel arrays, with the
                // same key, mode, shuffle, repeat and id settings used by expandPlaylist.
                builder = builder.fromResources(this, R.array.Audio575302_track_files, R.array.Audio575302_track_titles, R.array.Audio575302_track_descriptions, R.array.Audio575302_track_types);
                builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = this.getSavedShuffleMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.id = this.getClass().getName();
                currentPlaylist = builder.build();
                this.refreshList();
            }
        } else {
            // With a saved bundle these flags were already restored above. Only a fresh start
            // recomputes them while the manager is loading.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio575302_track_types, R.array.Audio575302_track_files);
                this.refreshPending = this.playlistExpandable;
            }

            // An expansion already in flight shows the spinner. showRefreshProgress defers it
            // until the menu exists.
            if (Audio575302_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load();
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        this.applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. The activity caches managed
     * dialogs, so removeDialog is what makes this method run again, and onPrepareDialog fills or
     * starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        ProgressDialog progressDialog;
        switch(id) {
            case 2:
                // infoView is kept, so onPrepareDialog and onSaveInstanceState can find its child
                // views.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and clears pendingItem, so recreation won't
                        // restart it. removeDialog drops the cached dialog, so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an icon action when enabled, or removes it. The refresh item is kept only for
     * expandable lists, and any spinner asked for earlier is applied now. The superclass
     * three-argument overload gives the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuItemEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cached only here, and it stays null when the item is removed, so the
        // spinner methods can tell.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This three-argument overload belongs to MivorioActivity.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup, so its callback does not post dialog work for a destroyed
        // screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a no_current_track toast. Refresh saves the scroll state and
     * re-expands. The repeat items need a list. The shuffle items apply the mode but leave handled
     * false, so the superclass sees them too. toastMessage is null for the mode items, so they
     * show no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        String toastMessage = null;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                    break;
                }
                handled = false;
                break;
            // Share text comes first from the service's current title, unless it is the
            // placeholder, plus the URI for remote items. If the service has no track, the local
            // current row goes through nowPlayingText. Empty text falls back to the app label.
            case R.id.share:
                toastMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        toastMessage = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (toastMessage.length() > 0) {
                            toastMessage += " ";
                        }

                        toastMessage += item.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    toastMessage = this.nowPlayingText(currentPlaylist.getCurrentItem());
                }

                String shareText = toastMessage;
                if (toastMessage.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the scroll position and current row each time the screen leaves the foreground, so
     * refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, the title falls back to track_has_no_title, and each of the artist, album,
     * year, stream and description sections shows its heading, rule and text only when its string
     * is non-empty. For dialog 3, it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View view = infoView.findViewById(R.id.artist_heading);
                View viewLine = infoView.findViewById(R.id.artist_line);
                TextView textView = infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.album_heading);
                viewLine = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.year_heading);
                viewLine = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.shoutcast_heading);
                viewLine = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = infoView.findViewById(R.id.description_heading);
                viewLine = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the newly visible description is
                        // laid out. A scroll set before layout would be lost.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams fetch stream metadata unless their URI
            // equals lastBadHtml. Assets read tags from the packaged file. Other items use
            // RemoteMetadataTask. Each result ends by removing dialog 3 and showing dialog 2.
            final AudioItem item = pendingItem;
            // The item is captured in a final local, so the listeners below use this item even
            // after pendingItem is cleared.
            if (item != null) {
                if (item.mediaType.isStream()) {
                    // Streams whose URI matches the last failure, or is null, skip the fetch and
                    // show the bare dialog.
                    if (this.isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener metadataListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfoRetrieved(TrackInfo result) {
                                // Both the success and error paths go through showTrackInfo, which
                                // clears the task state and posts the dialog change to the main
                                // handler.
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onHtmlMetadataError(String url) {
                                // The failed URL is remembered, so isDifferentHtml blocks a second
                                // fetch for the same stream.
                                lastBadHtml = url;
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    AudioMetadataTask.Listener tagListener = new AudioMetadataTask.Listener() {
                        @Override
                        public void onMetadataRetrieved(final String title, final String artist, final String album, final String year) {
                            // State is cleared in the callback, and the dialog work is posted,
                            // since the views must be touched on the main thread.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // A tag title that is null or empty falls back to the
                                        // playlist title. Artist, album and year are stored as
                                        // given, and empty values hide their sections.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onStreamMetadataError(String url) {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    };
                    // Asset items read tags from the packaged file through an AssetFileDescriptor.
                    // Other items go to RemoteMetadataTask with their URI.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTrackInfoTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            String filePath = item.uri;
                            String assetsFolder = currentPlaylist.folder;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3". A
                                // null or empty folder opens the URI as given.
                                filePath = assetsFolder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, and the catch below handles it.
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (showingTrackInfo) {
                                            showingTrackInfo = false;
                                        }
                                        removeDialog(3);

                                        // The basic info dialog opens only when trackInfoTitle is
                                        // still null. Otherwise only the progress dialog is
                                        // closed.
                                        if (trackInfoTitle == null) {
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            Audio575302.this.infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask htmlTrackInfoTask = new RemoteMetadataTask(tagListener);
                        trackInfoTask = htmlTrackInfoTask;
                        htmlTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 was restored with no item to look up. If an info dialog was marked
                // showing, the flag is cleared and the progress dialog removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (showingTrackInfo) {
                            showingTrackInfo = false;
                            removeDialog(3);
                        }

                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio entries that match the saved modes. A repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = R.id.repeat_mode_off;
                switch(this.getSavedRepeatMode()) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The callback carries only the request code, so the row comes from pendingTrackIndex stored
     * in setSoundWithPermission. Each result, granted or denied, clears the pending pair
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume only for expandable lists.
        if (this.playlistExpandable) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the last failed stream, the dialog fields and the menu flags. The
     * description scroll is read from the live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once, starts and binds the cache service, and registers the three
     * local receivers if they are not already registered. It then redraws the controls from
     * whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // BIND_AUTO_CREATE creates AudioService if it is not running. The START action and
                // PLAYER_TYPE 0 travel in the bind intent.
                Intent intent = new Intent("com.mivorio.dev781143.app1015996.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Started as well as bound, so a download outlives this screen.
        Intent cacheIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver field is null only after onStop, so a repeated onStart does not register a
        // second receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1015996.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1015996.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updateUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services and unregisters the receivers. It then clears the cached views, so the next
     * onStart and updateUi find them again and the progress loop stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio575302_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a bind that has not connected yet, so the connection is released and the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            this.unbindService(playbackConnection);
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A windowColor of -1 leaves the controls background unchanged. primaryDarkColor goes to
     * applyColors, which treats -1 as a request to use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int primaryDarkColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles playback broadcasts only while the service's list is this screen's list, so another
     * screen's playback does not change these controls. STATE_CHANGED updates buttons, blinking
     * and title. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }

            int position;
            if ("com.mivorio.dev781143.app1015996.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.STATE");
                // The STATE extra must hold an exact PlaybackState constant name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked after a stop, unless it already shows the
                            // no_track placeholder.
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updateUi reschedules the one-second progress loop that stopped when
                        // playback paused or stopped.
                        updateUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                }

                // Each state change redraws the rows, so the playing row's indicator follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1015996.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev781143.app1015996.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1015996.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String eventText = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title shows, incoming text is blanked, so a stopped track shows no title.
                if (eventText != null && eventText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        eventText = "";
                    }
                } else {
                    eventText = getString(R.string.no_track);
                }

                setTrackTitle(eventText);
            } else if (!"com.mivorio.dev781143.app1015996.broadcast.TRACK_CHANGED".equals(intentAction) &&
                    "com.mivorio.dev781143.app1015996.broadcast.ERROR".equals(intentAction)) {
                // TRACK_CHANGED is excluded by the test above, so only ERROR reaches this branch.
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's list with the saved
     * modes, sync it with the service and redraw. NOT_LOADED starts an expansion, SAVED needs
     * nothing, and of the errors only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, so it compares the service's list
                // with the old one. The new list is handed to the service only if the service had
                // no list or was playing the old one.
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio575302_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    synchronizeWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded list is written back straight away, as the same JSON file the
                    // manager loads.
                    savePlaylistFile();
                    if (restartAudio) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateUi();
                    // A paused service on this list restarts the blinking time after the reload,
                    // as onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved list falls back to a full expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio575302_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    synchronizeWithService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (restartAudio) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager returned a list, so the spinner never stays up
                // after an expansion reply.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev781143.app1015996.Audio575302.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     * onReceive has an empty body, so neither broadcast changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs in the background against the activity's playlist and cache service, and checks each
     * tracked entry's downloaded flag and status against the files on disk and the service's
     * playback state. The activity field must be set before execute(). The result tells
     * onPostExecute whether any entry changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio575302 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isSyncNeeded = false;
            String itemUri;
            CacheItem cacheItem;
            boolean hasCachedFile;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Two separate checks: readable storage decides whether a cached file can count as
                // present, and available storage decides whether queued downloads are restarted.
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean downloadAllowed = CacheSettings.isStorageAvailable();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean sameList = activity.currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With a different list sameList is false, so no later branch treats any
                        // row as current, whatever isSame returns for this placeholder.
                        currentItem = AudioItem.empty();
                    }

                    int i = 0;

                    for (int count = activity.currentPlaylist.size(); i < count; ++i) {
                        // Checked before each row, so cancel(true) from onStop ends the loop
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A downloaded flag without its file is cleared. A DOWNLOADED
                                // status gets the flag when the file exists, and is reset to NONE
                                // when it does not. Either case marks a change.
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when
                                    // CacheSettings.isStorageReadable() is true and the named file
                                    // exists. An entry marked available without it loses its flag.
                                    hasCachedFile = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        isSyncNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    hasCachedFile = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }

                                    isSyncNeeded = true;
                                }

                                CacheItem.Status state = cacheItem.state;
                                // Queued entries are started again only when storage allows
                                // downloads, and only for cacheable non-stream items, the same
                                // test the download menu entries use.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!sameList || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                        isSyncNeeded = true;
                                    }
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This also runs for rows
                            // the cache does not track.
                            if (sameList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                                    }

                                    isSyncNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                    isSyncNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no playing, paused
                    // or stopped status is written.
                    int i = 0;

                    for (int count = activity.currentPlaylist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    hasCachedFile = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasCachedFile) {
                                        // A present file means nothing changed for this row.
                                        // continue skips the isSyncNeeded update at the end of the
                                        // row.
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    hasCachedFile = storageReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                } else {
                                    // Entries neither flagged nor DOWNLOADED need no file check.
                                    continue;
                                }

                                isSyncNeeded = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(isSyncNeeded);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isSyncNeeded = (Boolean) result;
            // A cancelled task, or one with no changes, leaves the rows as they are.
            if (!isCancelled() && isSyncNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
