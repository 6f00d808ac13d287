/*
 * Drives the audio screens through Robolectric against a StubServer to check the jobs beyond plain
 * playback. These are refreshing the expanded list, the transport and seek controls, and setting
 * ringtone, notification and alarm sounds through the write-settings and storage permission steps.
 * The refusals, rotation and the AutoPlayTrack extra are covered too. Each test opens a screen
 * with open, which waits until its adapter holds tracks, then acts through clicks, menu items and
 * context items built by choose, calling Phone.settle between steps. Results are read from the
 * views, toasts, the AudioService, RingtoneManager and the events list, which a local broadcast
 * receiver registered in setUp fills.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screens' remaining jobs: refresh, controls, ringtones and their permission steps, rotation, AutoPlayTrack. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Package prefix joined to the action names in setUp, so each filter action reads as this
     * prefix, a class name and an action suffix.
     */
    private static final String P = "com.mivorio.dev781143.app1015996.";
    private StubServer server;
    private Application app;
    /**
     * Suffixes of the local broadcasts seen during one test, in arrival order; JUnit makes a new
     * instance per test, so the list starts empty in each one, and tests that must ignore the
     * broadcasts from opening a screen clear it first.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub server starts before Phone.setUp and before any screen is opened, so the remote
        // feed the screens expand can be fetched; tearDown stops it after every test.
        server = StubServer.start(8765);
        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted by default so the sound-setting paths reach their permission
        // checks; the refusal test switches it off and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.setUp(app);
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addAction(P + "Audio575297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // An intent carrying categories only matches a filter that lists each of them, so adding
        // CATEGORY_DEFAULT also accepts these broadcasts when they are sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so P + "SetRingtoneService.RINGTONE_SET"
                // is recorded as "RINGTONE_SET" and tests compare plain suffixes.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshReExpandsTheListWithTheSpinnerWhileItExpands() {
        Audio575297 screen = open(new Intent(app, Audio575297.class));
        // Opening the screen already expands the list, so its earlier PLAYLIST_EXPANDED is dropped
        // and the wait below sees only the refresh's broadcast.
        events.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item has no action view when idle; selecting it puts one in, the spinner,
        // and the end of the expansion takes it out again.
        assertNull(refresh.getActionView());
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(Phone.until(() -> events.contains("PLAYLIST_EXPANDED"), 5000));
        Phone.settle();
        assertNull(refresh.getActionView());
        // More than three rows means the feed's tracks were added back after the refresh.
        assertTrue(adapter(screen).getItemCount() > 3);
    }

    @Test
    public void previousNextSeekStopAndGoToCurrentTrack() {
        Audio575302 screen = open(new Intent(app, Audio575302.class));
        AudioService player = Phone.service(AudioService.class);
        // Playing row 1 first gives next and prev a current track; next must move to row 2 and
        // prev back to row 1.
        row(screen, 1).performClick();
        Phone.settle();
        screen.findViewById(R.id.next).performClick();
        Phone.settle();
        assertEquals(adapter(screen).getItem(2).title, text(screen, R.id.track_title));
        assertTrue(player.isPlaying() && row(screen, 2).isActivated());
        screen.findViewById(R.id.prev).performClick();
        Phone.settle();
        assertEquals(adapter(screen).getItem(1), player.getCurrentItem());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; 2000 ms is
        // shown as "0:02" and the player's position must be at least that.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Phone.settle();
        assertEquals(2000, bar.getProgress());
        assertTrue(player.getPosition() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        // After stop the play button shows again and there is no current track, so
        // go-to-current-track only answers with a toast.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Phone.settle();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreen() {
        Audio575308 screen = open(new Intent(app, Audio575308.class));
        // With write-settings denied, choosing group 1 on row 0 asks through a dialog before
        // anything is set.
        canWrite(false);
        choose(screen, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their clicks through a handler message, so the main looper
        // is idled before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The screen must start the system write-settings screen for a result with request code
        // 50.
        assertEquals(50, settings.requestCode);
        // The permission is granted before the result is delivered, as when the user allows it on
        // the settings screen; the screen then goes on to set the sound, awaited through
        // RINGTONE_SET.
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(Phone.until(() -> events.contains("RINGTONE_SET"), 5000));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationSoundAfterTheStoragePermission() {
        Audio575302 screen = open(new Intent(app, Audio575302.class));
        // With storage denied, choosing group 2 on row 1 asks for the permission with request code
        // 2 instead of setting anything.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the app and also reported as result 0,
        // PackageManager.PERMISSION_GRANTED, so both the callback and any later check see it.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        assertTrue(Phone.until(() -> events.contains("RINGTONE_SET"), 5000));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamMissingStorageAndNoTelephonyAreRefused() {
        Audio575297 screen = open(new Intent(app, Audio575297.class));
        events.clear();
        // Each refusal answers with a toast; here row 1 in group 3 must be refused as a live
        // stream for the alarm sound.
        choose(screen, 3, 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification sound is refused even for row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no telephony the context menu leaves out group 1 but keeps group 2, and choosing
        // group 1 anyway gives the wifi toast.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, 0);
        assertNull(groupItem(menu, 1));
        assertNotNull(groupItem(menu, 2));
        choose(screen, 1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        Phone.settle();
        // None of the refusals may start a sound change, so no broadcast arrives even after
        // settling.
        assertTrue(events.isEmpty());
    }

    @Test
    public void refusedPermissionStepsSetNothing() {
        // Write settings declined at the dialog, then not granted on the settings screen.
        Audio575308 screen = open(new Intent(app, Audio575308.class));
        // First path: the dialog's negative button must not open the settings screen.
        canWrite(false);
        choose(screen, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Second path: the settings screen opens and returns cancelled; the later RESULT_OK, with
        // the permission now granted, is still expected to set nothing, as the empty events below
        // show.
        choose(screen, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Storage: the rationale first, then the system request, refused.
        Audio575302 other = open(new Intent(app, Audio575302.class));
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a rationale due, choosing group 3 first shows the file-save rationale, and only its
        // positive button leads to the system request with request code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(other, 3, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(other).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // Result -1 is PackageManager.PERMISSION_DENIED, so the alarm sound stays unset and no
        // broadcast follows.
        other.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
        Phone.settle();
        assertTrue(events.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoDialogAndStatusTextSurviveRotation() {
        // Built through a controller rather than open, so the same controller can recreate the
        // activity below.
        ActivityController<Audio575297> controller = Robolectric.buildActivity(Audio575297.class).setup();
        Audio575297 screen = controller.get();
        // Waits for the feed to reach row 2, the remote track that is played and then paused.
        Phone.until(() -> adapter(screen) != null && adapter(screen).getItemCount() > 2, 5000);
        Phone.settle();
        AudioItem remote = adapter(screen).getItem(2);
        row(screen, 2).performClick();
        Phone.settle();
        screen.findViewById(R.id.pause).performClick();
        Phone.settle();
        assertEquals(remote.title, text(screen, R.id.track_title));
        // Group 6 on row 0 opens the track-info dialog, whose title must be row 0's, not the
        // paused track's.
        choose(screen, 6, 0);
        assertTrue(Phone.until(() -> infoTitle() != null, 5000));
        assertEquals(adapter(screen).getItem(0).title, infoTitle());

        // The restored text is reset to idle in onStart and shown again once the player connects.
        controller.recreate();
        Audio575297 again = controller.get();
        Phone.settle();
        // recreate must give a new activity that still shows the paused track's title.
        assertFalse(screen == again);
        assertEquals(remote.title, text(again, R.id.track_title));
        // Robolectric's ShadowActivity keeps managed dialogs itself and saves none: re-show dialog 2
        // as the framework does on restore; its content comes from the saved state.
        again.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == again);
        assertEquals(adapter(again).getItem(0).title, infoTitle());
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatTrack() {
        // The AutoPlayTrack extra of 1 must make the screen play row 1 on its own, with no click,
        // and mark that row activated.
        Audio575308 screen = open(new Intent(app, Audio575308.class).putExtra("AutoPlayTrack", 1));
        AudioService player = Phone.service(AudioService.class);
        assertTrue(Phone.until(player::isPlaying, 5000));
        assertEquals(adapter(screen).getItem(1).uri, player.getCurrentItem().uri);
        assertTrue(row(screen, 1).isActivated());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        T screen = (T) Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup().get();
        Phone.until(() -> adapter(screen) != null && adapter(screen).getItemCount() > 0, 5000);
        Phone.settle();
        return screen;
    }

    private static Class<?> classOf(Intent intent) {
        // A missing class fails the test with an AssertionError rather than a checked exception
        // every test would have to declare.
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Settings.System.canWrite answers from the app op (this Robolectric has no ShadowSettings.setCanWrite). */
    private void canWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static AudioListAdapter adapter(Activity screen) {
        // Returns null until the screen has set an adapter, which the waits in open and the
        // rotation test allow for.
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Activity screen, int position) {
        // Idling first lets the RecyclerView lay out pending changes; a position without a bound
        // view holder gives null and so a NullPointerException here.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void choose(Activity screen, int group, int index) {
        // The item id carries the row position and the group id the menu group, handed straight to
        // onContextItemSelected without showing a menu; choose(screen, 1, 0) stands for group 1 on
        // row 0.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static MenuItem groupItem(ContextMenuBuilder menu, int group) {
        // Returns the first item of the group, or null when the menu built for the row left that
        // group out.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The title in the showing track-info dialog, or null. */
    private static String infoTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, so a dismissed info dialog yields null.
        TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
        return title != null ? title.getText().toString() : null;
    }
}
