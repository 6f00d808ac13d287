/*
 * Handles one ringtone request at a time on the IntentService worker thread. It picks the folder
 * and media flags from the type, opens the track's bytes through open and writes them with copy.
 * On Android Q and later the media store row is created first and filled through its stream.
 * Before Q the file is written to the public folder first and then registered with its path.
 */
package com.mivorio.dev781143.app1015996;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (from the app's assets, the audio cache or its remote address) into the shared
 * Ringtones, Notifications or Alarms folder through the media store and makes it
 * the default sound of the requested RingtoneManager type (1 ringtone, 2 notification, 4 alarm).
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys read from the intent and the broadcast actions sent back.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1015996.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so any exception or null uri leaves the error action to be broadcast.
        String result = PREFIX + "ERROR";
        try {
            // Any type other than 1 or 2 falls through to the Alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The last path segment becomes the file name: "music/song.mp3" gives "song.mp3". A
            // uri with no slash gives lastIndexOf -1, so the whole uri is used.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for types 1, 2 and 4.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file and hands out a stream to fill.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri from insert skips the copy, and the check below then leaves the
                // result as ERROR.
                if (uri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored. If the folder is still missing, FileOutputStream
                // throws an IOException and the broadcast reports ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // The path is only known once the file exists, so it is added after the copy and
                // before insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Exactly one broadcast is sent per request, success or not.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Asset paths are relative to the playlist folder when one is set, as for playing. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "rock" and uri "a.mp3" the asset "rock/a.mp3" is opened. A null or empty
            // folder opens the uri as it stands.
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        String cached = AudioService.cachedPath(item.uri);
        // A cached copy is read from disk. Otherwise the track is downloaded again from its
        // address.
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes both streams in finally, so callers hand over ownership of both.
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
