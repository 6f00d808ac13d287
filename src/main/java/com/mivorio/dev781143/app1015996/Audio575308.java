/*
 * Drives one audio-list screen: it shows a playlist of tracks, mirrors the player service's state
 * in a control bar, and offers per-track actions such as setting a ringtone, notification or alarm
 * sound, sharing, showing track info and managing cached downloads. onCreate builds the playlist
 * from resource arrays, or asks the playlist manager service to load a stored copy, whose answer
 * arrives as a local broadcast handled by PlaylistManagerReceiver. onStart binds the player and
 * cache services and registers the local receivers, and onStop saves, unbinds and unregisters them
 * in turn. The playlist field, the bound audioService and audioCacheService are the shared state:
 * most UI updates first check isPlayingCurrentPlaylist so that a service busy with another list
 * does not drive these controls. Shuffle and repeat modes persist in a named preferences file,
 * while the scroll position lives in this activity's own preferences.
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

public class Audio575308
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by every instance of this screen; isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last swatch color from onToolbarSwatchReady, painted as the background of the music controls
   * bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is not found; compared
   * against the no_track string to decide whether a new title may overwrite it, and saved in the
   * instance bundle.
   */
  private String statusText;
  /**
   * Player service taken from the binder in onServiceConnected; null until the first connection
   * and again after onDestroy, so each use checks it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service connecting and onStop unbinding it; onStop only unbinds when
   * set.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Most recent cache reconciliation started by startCacheSync; onStop cancels it and drops the
   * reference.
   */
  private CacheUpdateTask cacheTask;
  /**
   * Content view of track-info dialog 2, inflated in onCreateDialog and filled from the trackInfo
   * fields in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Track-info values written by setTrackInfo or the metadata callback and read by
   * onPrepareDialog; onSaveInstanceState stores them so the dialog can be shown again after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; a restored non-null value
   * makes onCreate load the stored playlist with a max age of 0.
   */
  AudioItem gettingTrackItem;
  /**
   * Running metadata fetch; cancelled from the progress dialog's cancel listener and from
   * onDestroy, and cleared when its result arrives.
   */
  AudioMetadataTask trackInfoTask;
  /**
   * Last stream URL whose metadata fetch reported an HTML error; volatile because the error
   * callback writes it from the fetch task, and isNewBadHtml uses it to skip refetching the same
   * failing URL.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track resources describe a list that the playlist manager must expand; decides in
   * onCreate between loading through the manager and building locally, and in onStop whether to
   * save.
   */
  private boolean playlistExpandable;
  /**
   * When true at a service connection or a playlist refresh, the first track is played and the
   * flag is cleared.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu, or null when the menu is not built yet or the entry was
   * removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when the refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
   * then starts it.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh entry; set whenever the playlist is expandable.
   */
  private boolean needRefresh;
  /**
   * True while track-info dialog 2 is showing; its OK button and cancel listener reset it.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list; replaced by loaded or expanded lists from the manager and possibly
   * by the service's own instance on connection.
   */
  private Playlist playlist;
  private AudioCacheApi cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app label resource is not resolved yet; onCreate fills it once and the share
   * actions use it for the fallback text.
   */
  int appLabelResId = -1;
  /**
   * Pending permission flow: the action code 1, 2 or 3 and the track index survive the rationale
   * dialog, the system settings screen and the permission callback; -1 in either means nothing is
   * pending.
   */
  private int permissionRequestCode = -1;
  private int permissionItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast so a new message replaces the shown one instead of queuing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Both colors are replaced by applyThemeColors, which onCreate calls last and
   * onToolbarSwatchReady calls again.
   */
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * bindingRequested marks that bindService was called, so onStart does not bind twice before the
   * connection arrives; onStop unbinds when either flag is set and resets both.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  /**
   * These flags gate the context-menu entries and the share action; onContextItemSelected checks
   * them again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility to apply on the next blink tick; flipped after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it; metadata
   * callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed at most
   * once by onServiceConnected or refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  /**
   * Player binding: on connect the activity and service settle on one playlist and any pending
   * auto-play runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Done before the playlist hand-over so the controls already reflect what the service is
      // doing.
      refreshPlayerUi();
      // A service paused on this list shows a blinking elapsed time right away.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds an equivalent list, its instance is adopted so both
          // sides share one current index and state, and the adapter is pointed at it.
          if (playlist.sameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no list, or an empty one, is given this screen's list without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // An explicit auto-play index wins over pendingRefresh; both end cleared so neither fires
        // again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // bindingRequested stays set, so onStart does not bind again and onStop still unbinds.
      serviceBound = false;
    }
  };
  /**
   * Cache binding: once connected the service is pointed at its data files and, if the playlist is
   * already there, the reconciliation starts.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio575308_cache.dat");
      // startCacheSync needs both this service and the playlist, so whichever of this callback and
      // refreshPlaylistView comes second actually starts it.
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // cacheBinding is only cleared here.
      cacheBinding = null;
    }
  };
  // Blinks the elapsed time while playback is paused.
  private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick applies blinkVisible and then flips it, so two ticks make one hidden-and-shown
      // cycle.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the player once a second while it plays; the first tick that finds it not playing does
   * not reschedule, which ends the polling.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; the label then falls back to 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text: "title (artist, album, year)" with empty parts dropped, e.g. title
   * Song, artist Band, album Disc gives "Song (Band, Disc)"; remote items append a space and their
   * URI, and an item without a title uses its URI alone. The result is wrapped in the listening_to
   * string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses are added only when at least one of artist, album or year is present; a
        // bare title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the code and index first because the rationale dialog and the system callback finish
   * later and read them back; with the permission already granted the action runs at once and the
   * pending state is cleared.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    permissionRequestCode = requestCode;
    permissionItemIndex = itemIndex;
    // A missing permission leads to a permission request. When ActivityCompat says a rationale
    // should be shown, an explanation dialog comes first.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // The negative button drops the pending request. The positive button starts the system
              // request with the stored code.
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio575308.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                return;
              default:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Codes map to ringtone types as in onRequestPermissionsResult: 1 ringtone, 2 notification, 3
    // alarm.
    switch (requestCode) {
      case 1:
        setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }
  
  /**
   * TrackInfo.empty() is compared by identity and treated like null: the title is the item's own
   * and the stream section stays empty. With info, the stream name follows the title after a blank
   * line and the stream section lists status, listeners, peak, maximum and bitrate on separate
   * lines.
   */
  private void setTrackInfo(AudioItem item, TrackInfo info)
  {
    String shoutcast;
    if (info != null && info != TrackInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getStreamName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamName() : item.title;
      shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year come only from file metadata, so they are blanked for this path and
    // their sections hide.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Can be called from a fetch callback; the task fields are cleared first so the progress
   * dialog's cancel listener no longer cancels anything, and the dialog swap runs through the
   * handler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing rather than dismissing dialog 3 makes the next showDialog(3) create a fresh
          // progress dialog.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL draws the plain shuffle icon in the inactive color; SHUFFLE keeps the current
   * drawable and tints it with the accent color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this screen's list and to the service's list, redraws, stores it under
   * PLAYLIST_MODE and shows the message if one is given; menu paths pass null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service list is shuffled only when this screen has no list or the two hold different
      // tracks; with the same tracks, as when both fields point at one adopted list, it is not
      // shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    // The rows show the new order, as after previous and next.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value straight away.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both ending with the accent color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Same flow as setShuffleMode for repeat: service, playlist, icon, the REPEAT_MODE preference,
   * then an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share one click listener that tells them apart by the which argument; back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible when both exist; pause shows only while the service
   * is playing this screen's list. The buttons are looked up lazily and kept.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False without a cache service or a file name; otherwise true only when the file at the path
   * the service resolves exists.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * A null URL counts as not new, so no fetch is started for it.
   */
  private boolean isNewBadHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * Write-settings cannot be asked for with a runtime dialog, so OK opens the system settings
   * screen for this package with request code 50; onActivityResult then continues with the storage
   * step.
   */
  private void requestSettingsPermission(int requestCode, int itemIndex)
  {
    permissionRequestCode = requestCode;
    permissionItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionItemIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev781143.app1015996"));
            startActivityForResult(intent, 50);
            return;
          default:
            permissionRequestCode = -1;
            permissionItemIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionItemIndex = -1;
      }
    });
  }
  
  // Hands the given playlist to the player, keeping the current track when the player already plays the same list.
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service's list is not the current field but is sameAs the new list, the current
        // track is carried over: the service's own index is kept if its item is the one playing,
        // otherwise the playing item is found in the new list, by item and then by URI. E.g.
        // service index 3 but its playing item sits at 5 in the new list, so 5 is set.
        Playlist.beginSync();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing an unrelated list keeps it; nothing is handed over.
          if (!servicePlaylist.sameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1 or one past the new list's end is not applied, so the new list keeps
          // its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state so the rows draw the right state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means no swatch color: the accent comes from the toolbar theme when one is set. The
   * inactive color is the accent tinted under the toolbar theme, or the accent itself without a
   * theme; then each control is repainted.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1) {
      int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.toolbarColor(ThemeUtils.themedContext(this, themeId));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    inactiveColor = accentColor;
    int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveColor = ThemeUtils.tint(ThemeUtils.themedContext(this, toolbarThemeId), accentColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for a ringtone, that the device has telephony; the first
   * failure shows its toast. Otherwise SetRingtoneService gets the item, the playlist folder and
   * the type.
   */
  private void setRingtoneOrSound(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.mediaType.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Sets the current index on this screen's list, then, if the adapter has an item there and the
   * service exists, hands the list over and starts the service's play action for that index.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", index);
      startService(intent);
      // A null titleView makes refreshPlayerUi replace the title with the service's title.
      titleView = null;
      // When not yet bound, the bind's onServiceConnected runs refreshPlayerUi instead.
      if (!serviceBound) {
        bindingRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Only the three RingtoneManager types used by this screen are accepted; any other value throws.
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  
  /**
   * statusText is updated even when the view is missing, so the saved state and later comparisons
   * see the intended title.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Passes a fresh list, built with the stored modes and this screen's key and id, to the manager
   * through its static holder, then asks it to expand the track resource arrays and save the
   * result; PLAYLIST_EXPANDED or ERROR ends the refresh animation.
   */
  private void openPlaylistManager()
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575308_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio575308/playlist_1015996_781143_575308";
    builder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio575308_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575308_track_files);
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575308_track_titles);
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575308_track_descriptions);
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575308_track_types);
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575308_playlist.json");
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /** Runs the cache sync once both the cache service and the playlist are there. */
  private void startCacheSync()
  {
    if (audioCacheService != null && playlist != null) {
      // The activity is set before execute because doInBackground reads all state through it.
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }
  
  /**
   * Points the list at the current playlist, creating the adapter on first use, starts the cache
   * sync, scrolls to the row stored by savePlaylistState and finally handles any pending
   * auto-play.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575308));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // 0 when nothing was stored, so a first visit starts at the top.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // A pending auto-play index is used only when the service is stopped, or paused on another
      // list. It is cleared either way, so it fires at most once.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without auto-play or a pending refresh the flags are left untouched.
        if (!pendingRefresh) {
          return;
        }
        boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      pendingRefresh = false;
    }
  }
  
  /**
   * A named file, so the modes are shared with any screen that opens the same name; the list
   * position uses this activity's own preferences instead.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev781143.app1015996.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Stored name first, defaulting to OFF; valueOf throws on a stored name that is not a mode. The
   * playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Runs on pause and before a manual refresh; refreshPlaylistView reads listIndex back.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, as with an empty list. It is stored as 0 so the
      // restoring scroll stays in range.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
  
  /**
   * True only when the bound service's list is sameAs this screen's; gates seeking, blinking, prev
   * and next and every player broadcast.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
  }
  
  /**
   * Before Android M apps could write system settings without asking, so the check always passes
   * there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * PHONE_TYPE_NONE means no telephony, as on a Wi-Fi-only device. A missing TelephonyManager counts
   * as having a phone.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * With the menu item present its action view becomes the progress layout now; otherwise the
   * request is remembered until onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    progressWhenReady = startWhenReady;
  }
  
  /**
   * The seek bar is looked up again when onStop dropped it.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Also clears the deferred request so a later menu build does not restart the animation.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    progressWhenReady = false;
  }
  
  /**
   * With the service on this list the bar is enabled and loaded with duration, position and times,
   * polling starts while playing, and user drags seek; otherwise every control is reset to the
   * no-track state and blinking stops.
   */
  private void refreshPlayerUi()
  {
    // Looked up on each call because onStop clears the field and the view may be new after a
    // restart.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the shown one only when the view was reset or the text is
          // missing or still no_track, so a newer broadcast title is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTimeText(time);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // A drag seeks only when the service plays this list; the label follows the thumb
            // either way.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Redrawn so no row keeps showing a playing state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The manager takes the list from its static holder, so it is set just before the save request
   * starts.
   */
  private void savePlaylistToService()
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.action.SAVE", null, this, Audio575308_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575308_playlist.json");
    Audio575308_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  private void stopBlinking()
  {
    // Blinking is only stopped when the label exists, and the label is forced visible so a stop
    // between ticks does not leave it hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Icons follow the stored modes, not the playlist fields.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  @Override
  public final void onTrackClick(int index)
  {
    // Negative indexes, such as a row without a position, are ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
  }
  
  /**
   * Group ids carry the action and item ids carry the track index; onContextItemSelected reads
   * both back. The groups are 1 ringtone, 2 notification sound, 3 alarm sound, 4 share and 6 track
   * info, and 11 to 19 the cache actions. The ringtone entry requires telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        // Track info is offered only for a real item; a null item still gets the other actions
        // under a generic header.
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
      AudioListAdapter.addCacheMenuItems(menu, index);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio575308_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Reachability of the parent screen is decided by the shared checker.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write-settings screen opened by requestSettingsPermission.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // With the setting now granted, the stored action continues with the storage permission
        // step; without it the pending state is dropped.
        if (permissionRequestCode != -1 && permissionItemIndex != -1) {
          requestStoragePermission(permissionRequestCode, permissionItemIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes the control bar: play, pause and stop go to the service as start commands; prev and
   * next go to the service only when it plays this list, otherwise they just move this list's
   * selection; shuffle toggles and repeat cycles.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this screen's list over first, at its current index or 0 without a
          // list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycle order is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
        switch (getRepeatMode()) {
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
  
  /**
   * The group id picks the action and the item id carries the track index set by
   * onCreateTrackContextMenu; an item id of -1 falls through to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        switch (groupId) {
          case 1:
            if (ringtoneMenuEnabled) {
              // Writing a system sound needs the write-settings grant before the storage
              // permission, so the settings path is taken first when it is missing.
              if (canWriteSettings()) {
                requestStoragePermission(1, itemId);
                return true;
              }
              requestSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, itemId);
                return true;
              }
              requestSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, itemId);
                return true;
              }
              requestSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareMenuEnabled) {
              Intent intent = null;
              if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                  String text = describeItem(selected);
                  // Falls back to a listening_to text naming the app when the description is
                  // empty.
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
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
          // Download then play: the play request is wrapped in a PendingIntent that the cache
          // service fires when the download ends, along with a PendingIntent that reloads the
          // saved playlist. Each gets its own IdGenerator request code so the two PendingIntents
          // are not treated as one.
          case 11:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.mediaType.isStream()) {
                int requestCode = IdGenerator.next();
                String title = selected.title;
                Intent playIntent = new Intent("com.mivorio.dev781143.app1015996.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_MANAGER_PREFIX", Audio575308_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.TITLE", title);
                }
                Intent loadIntent = Audio575308_PlaylistManager.createLoadIntent(this, "Audio575308_playlist.json");
                playIntent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                  // A bound cache service is called directly; otherwise the same request goes
                  // through a start intent, which also starts the service.
                  if (audioCacheService != null) {
                    audioCacheService.download(selected.uri, false, true, autoplayIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                  }
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            return true;
          // Download only, for cacheable non-stream items, with autoplay off.
          case 12:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.mediaType.isStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(selected.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev781143.app1015996.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            return true;
          case 13:
            if (playlist != null && audioCacheService != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null) {
                audioCacheService.cancelDownload(selected.uri);
                return true;
              }
            }
            return true;
          // Both play the chosen track.
          case 14:
          case 15:
            playTrackAt(itemId);
            return true;
          // Pause and stop act only when the service plays this list and the row is selectable.
          case 16:
            if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            return true;
          case 17:
            if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            return true;
          // Rewind: when this list is playing and the row selectable, the player seeks to 0 and
          // the cached progress is reset; otherwise only the cached progress is reset. Rows are
          // redrawn when anything changed.
          case 18:
            if (audioService != null && playlist != null) {
              boolean changed = false;
              if (playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            return true;
          // Deletes the cached copy, directly or through a start intent when the cache service is
          // not bound.
          case 19:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(selected.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                return true;
              }
            }
            return true;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          gettingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio575308_activity_title);
    // The control bar is inflated from its stub before any control lookup below, since the buttons
    // live inside it.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep the id of its own root.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once; an instance that already has it keeps the value.
    if (appLabelResId == -1) {
      appLabelResId = AppLabels.getResId(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null) {
      // Restores the dialog and refresh state; a pending fetch item alone also counts as restoring
      // track info, which changes the max age below.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent has no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    pendingRefresh = false;
    // When the manager is not already loading, an expandable list is loaded from its stored file
    // and the result arrives as a broadcast; a plain list is built from the resource arrays here
    // and shown at once.
    if (!Audio575308_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio575308_track_types, R.array.Audio575308_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Loads accept a stored list up to one day old, and pass 0 while track info is shown or
        // being restored.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.action.LOAD", null, this, Audio575308_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.FILENAME", "Audio575308_playlist.json");
        loadIntent.putExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio575308/playlist_1015996_781143_575308";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio575308_track_files, R.array.Audio575308_track_titles, R.array.Audio575308_track_descriptions, R.array.Audio575308_track_types);
        resourceBuilder.playlistMode = Playlist.PlaylistMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy the result comes by broadcast; only a fresh start needs to learn
      // whether the list expands, and an expansion in progress shows the refresh animation.
      if (bundle == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio575308_track_types, R.array.Audio575308_track_files);
      }
      if (Audio575308_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys control music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load();
    // Current display rotation kept in displayRotation.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 is the track-info view, dialog 3 the indeterminate progress shown while fetching;
   * both are managed dialogs, so onPrepareDialog fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            // Cancelling while a fetch runs stops the task and removes the dialog so the next
            // request builds a fresh one; after a result arrived the task is null and nothing
            // happens.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry exists only for expandable lists; a deferred animation request starts here
    // once the item exists.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.load();
  }
  
  @Override
  protected void onDestroy()
  {
    // A running fetch is cancelled so its callback does not post dialogs to a destroyed screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Items not handled here fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved before the list is rebuilt from resources.
      case R.id.refresh:
        savePlaylistState();
        openPlaylistManager();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        // Prefers the service's current track title plus the URI of a remote item; without a track
        // it describes the list's current item; an empty result falls back to the app label text.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    // Saving on each pause keeps the scroll position current for the next refreshPlaylistView.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream, description) shows its heading, divider and text
    // only when its value is non-empty, so a blank value hides the whole section.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog lays out its content; scrolling earlier
              // would not reach the saved offset.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem item = gettingTrackItem;
      if (item != null) {
        if (item.mediaType.isStream()) {
          if (isNewBadHtml(item.uri)) {
            gettingTrackItem = item;
            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
            {
              @Override
              public void onTrackInfoRetrieved(TrackInfo info)
              {
                showTrackInfo(item, info);
              }

              @Override
              public void onHtmlMetadataError(String url)
              {
                // The failing URL is remembered so the next request for it skips straight to an
                // empty result.
                lastBadHtml = url;
                showTrackInfo(item, TrackInfo.empty());
              }
            };
            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          // A URL that already failed shows the dialog with only the item's own title and
          // description.
          showTrackInfo(item, TrackInfo.empty());
          return;
        }
        gettingTrackItem = item;
        AudioMetadataTask.Listener listener = new AudioMetadataTask.Listener()
        {
          @Override
          public void onMetadataRetrieved(final String title, final String artist, final String album, final String year)
          {
            trackInfoTask = null;
            gettingTrackItem = null;
            // Callbacks may arrive off the UI thread, so the dialog swap is posted to the handler.
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }

          @Override
          public void onStreamMetadataError(String url)
          {
            showTrackInfo(item, TrackInfo.empty());
          }
        };
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          trackInfoTask = assetTask;
          try {
            String url = item.uri;
            String folder = playlist.folder;
            // Assets are opened relative to the playlist folder when one is set, e.g. folder music
            // and URI a.mp3 open music/a.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  setTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // Posted so dialog 3 is removed after it has been shown.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entry that matches each stored mode; repeat defaults to the off entry for
    // OFF and any unknown value.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The callback carries only the request code, so the track index comes from permissionItemIndex.
   * Codes 1, 2 and 3 map to types 1, 2 and 4. The pending request is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Ads resume only for an expandable playlist.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (gettingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog because trackInfoScrollY is not updated while
    // the user scrolls.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // Refreshes the stored player type on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      // Binding with an explicit START action and player type 0; the flag stops a second bind
      // before the connection arrives.
      Intent intent = new Intent("com.mivorio.dev781143.app1015996.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev781143.app1015996.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Started as well as bound, so a download outlives this screen.
    Intent cacheIntent = new Intent("com.mivorio.dev781143.app1015996.AudioCache.action.START", null, this, AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is registered only while its field is null, matching onStop which unregisters
    // and nulls them.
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev781143.app1015996.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Shows the state known now; the bind callbacks refresh again once the services connect.
    refreshPlayerUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved back to the manager unless a save is already running.
    if (playlistExpandable && !Audio575308_PlaylistManager.isSaving(this)) {
      savePlaylistToService();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A completed or pending binding is released. Both flags are reset so onStart binds again.
    if (serviceBound || bindingRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingRequested = false;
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
    // Views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch; the controls bar keeps its background and only the text color is
    // applied.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Reacts to the playlist manager: a loaded or expanded list replaces the current one and takes
   * the stored modes, a missing stored list triggers an expansion from resources, and an expansion
   * error ends the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean syncService = true;
      if (loaded) {
        // Decided against the old playlist field, before it is replaced: the service is not
        // updated when unbound or busy with a different list.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio575308_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // The freshly loaded list is saved back so the stored copy carries the current modes.
          savePlaylistToService();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored list yet, so the list is built by expanding the resources.
        openPlaylistManager();
        return;
      }
      if ("com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio575308_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev781143.app1015996.Audio575308.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev781143.app1015996.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Applies player broadcasts to the control bar and rows; broadcasts are ignored whenever the
   * service is not playing this screen's list.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev781143.app1015996.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.STATE");
        // valueOf throws when the STATE extra is missing or not a state name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped player blanks the title unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Rows are redrawn after each state change so the playing row updates.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev781143.app1015996.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev781143.app1015996.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev781143.app1015996.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty text is blanked while the player is stopped,
        // unless the title already reads no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev781143.app1015996.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev781143.app1015996.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  // Reconciles the cache states of the playlist's items with the files on storage and the player.
  final class CacheUpdateTask
    extends AsyncTask
  {
    Audio575308 activity;
    
    /**
     * With a service, tracked items get their download flag fixed against the files, queued items
     * are downloaded when storage allows, stale playing or streaming states become STOPPED, and
     * the current item takes its state from the player. Without a service only the file checks
     * run. The result tells onPostExecute whether rows need a redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageReadable = CacheSettings.isStorageReadable();
        boolean canDownload = CacheSettings.isStorageAvailable();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the comparison item is AudioItem.empty() and
          // isCurrentPlaylist is false, so the player-state step is skipped.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks for cancellation on each item so onStop can end it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSame(currentItem);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A flag without a readable file is cleared; a DOWNLOADED state without the flag
                // gets the flag when the file exists, or drops back to NONE.
                if (cacheItem.downloaded) {
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status state = cacheItem.state;
                if (canDownload && state == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.mediaType.isStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.Status newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.Status.STREAMING;
                  } else {
                    newState = CacheItem.Status.PLAYING;
                  }
                } else {
                  // A stopped player leaves the current item's state as it is.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.Status.PAUSED;
                }
                activity.audioCacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                }
                // Every tracked item that reaches this line marks the run as changed.
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws only for an uncancelled run that reported changes.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
