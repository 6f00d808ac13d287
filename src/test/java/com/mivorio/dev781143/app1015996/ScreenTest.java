/*
 * Opens each audio screen through Robolectric against a StubServer and checks what a user sees.
 * That covers the toolbar title and colour, the first rows and idle controls, playing a tapped row
 * and the blinking time while paused. It also covers shuffle and repeat kept in shared
 * preferences, sharing, and playing again after a stopped player's screen was destroyed. Both open
 * overloads wait until the list's adapter holds tracks and then settle, and row idles the main
 * looper before taking a row's view. Tests chain clicks with Phone.settle so the player service's
 * answers reach the views before the assertions read them.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screens as a user sees them: opening, playing from the list, pause, shuffle and repeat, share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The stub server must run before Phone.setUp and the first screen so the feed can be
        // fetched; tearDown stops it after each test.
        server = StubServer.start(8765);
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenBuiltAtOnceOpensWithTitleTracksAndIdleControls() {
        MivorioActivity screen = open(Audio575302.class);
        assertOpened(screen, R.string.Audio575302_activity_title, R.array.Audio575302_track_titles);
        // This screen is built at once, with exactly four rows and no feed.
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void expandedScreenOpensWithTitleTracksAndIdleControls() {
        MivorioActivity screen = open(Audio575308.class);
        assertOpened(screen, R.string.Audio575308_activity_title, R.array.Audio575308_track_titles);
        // The feed's tracks join the list.
        assertTrue(list(screen).getAdapter().getItemCount() > 3);
    }

    @Test
    public void tappedTrackPlaysAndPauseBlinksTheTime() {
        MivorioActivity screen = open(Audio575297.class);
        // Row 2 is the first track of the expanded feed, a remote file.
        row(screen, 2).performClick();
        Phone.settle();
        AudioItem item = ((AudioListAdapter) list(screen).getAdapter()).getItem(2);
        assertTrue(row(screen, 2).isActivated());
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_state).getVisibility());
        assertFalse(row(screen, 0).isActivated());
        assertEquals(item.title, text(screen, R.id.track_title));
        // The remote track's duration is Phone.TRACK_MILLIS, shown as "0:03" and used as the seek
        // bar's maximum.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(Phone.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pausing swaps pause for play and blinks the current time: hidden at once, shown after
        // 500 ms, hidden again after another 500 ms.
        screen.findViewById(R.id.pause).performClick();
        Phone.settle();
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Playing again stops the blinking, so the time stays visible across another 500 ms.
        screen.findViewById(R.id.play).performClick();
        Phone.settle();
        assertTrue(Phone.service(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndSubmenuAreKept() {
        MivorioActivity screen = open(Audio575308.class);
        // The modes are kept in this preferences file under PLAYLIST_MODE and REPEAT_MODE, so a
        // later screen reads them back.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev781143.app1015996.AudioActivity", 0);
        // One click on shuffle stores SHUFFLE and toasts; one click on repeat goes to ONE_TRACK
        // with the repeat-one icon.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(screen, R.id.indicator_repeat));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The toolbar submenus set the same preferences as the buttons, and the repeat icon
        // follows to the all-tracks drawable.
        toolbar.getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        toolbar.getMenu().performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(screen, R.id.indicator_repeat));

        // A screen opened later shows the kept modes in its submenus.
        MivorioActivity later = open(Audio575308.class);
        Toolbar laterToolbar = (Toolbar) later.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called by hand to check the items from the kept modes, as the
        // toolbar would before showing the menu.
        later.onPrepareOptionsMenu(laterToolbar.getMenu());
        assertTrue(laterToolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(laterToolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(laterToolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shuffleRedrawsTheRowsInTheirNewOrder() {
        // The same checks run on all three screens, whether built at once or expanded.
        for (Class<? extends MivorioActivity> type : new Class[] {Audio575297.class, Audio575302.class, Audio575308.class}) {
            MivorioActivity screen = open(type);
            AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
            row(screen, 1).performClick();
            Phone.settle();
            // The playing AudioItem is tracked by identity, not position, so the loop below can
            // see it move.
            AudioItem playing = adapter.getItem(1);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            // A shuffle may keep the order; the submenu shuffles again until the playing track moved.
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            while (adapter.getItem(1) == playing) {
                toolbar.getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
            }
            // After the move the first three rows must show the adapter's new titles and only the
            // playing item's row may be activated.
            for (int i = 0; i < 3; i++) {
                assertEquals(type.getName(), adapter.getItem(i).title,
                        ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
                assertEquals(adapter.getItem(i) == playing, row(screen, i).isActivated());
            }
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheSelectedTrack() {
        MivorioActivity screen = open(Audio575302.class);
        // Row 1 of this screen is a remote track, so its shared text ends with a space and its
        // uri.
        AudioItem remote = ((AudioListAdapter) list(screen).getAdapter()).getItem(1);
        row(screen, 1).performClick();
        Phone.settle();
        // Share from the toolbar sends what is playing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, remote.title) + " " + remote.uri, sharedText(screen));

        // From the row's context menu (group 4): the asset row, whose text has no address.
        AudioItem asset = ((AudioListAdapter) list(screen).getAdapter()).getItem(0);
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals(app.getString(R.string.listening_to, asset.title), sharedText(screen));
    }

    @Test
    public void aScreenOpenedAfterTheStoppedPlayerWasLeftPlays() {
        for (Class<? extends MivorioActivity> next : new Class[] {Audio575302.class, Audio575297.class}) {
            ActivityController<Audio575297> left = Robolectric.buildActivity(Audio575297.class).setup();
            // open(controller) keeps the controller so the screen can be paused, stopped and
            // destroyed afterwards.
            open(left);
            row(left.get(), 2).performClick();
            Phone.settle();
            left.get().findViewById(R.id.stop).performClick();
            Phone.settle();
            // Destroying the screen after stop leaves the service with a stopped player; the next
            // screen must still play its row 1.
            left.pause().stop().destroy();
            Phone.settle();

            MivorioActivity screen = open(next);
            row(screen, 1).performClick();
            Phone.settle();
            assertTrue(next.getName(), Phone.service(AudioService.class).isPlaying());
            assertEquals(((AudioListAdapter) list(screen).getAdapter()).getItem(1).title, text(screen, R.id.track_title));
        }
    }

    private static <T extends MivorioActivity> T open(Class<T> type) {
        // setup runs create, start and resume before the wait for rows.
        return open(Robolectric.buildActivity(type).setup());
    }

    private static <T extends MivorioActivity> T open(ActivityController<T> controller) {
        T screen = controller.get();
        // Waits for at least one row, then settles so the list and controls reflect the loaded
        // tracks.
        Phone.until(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0, 5000);
        Phone.settle();
        return screen;
    }

    private void assertOpened(MivorioActivity screen, int titleId, int tracksId) {
        assertEquals(app.getString(titleId), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The controls take the toolbar's colour.
        assertEquals(((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(app.getResources().getStringArray(tracksId)[0],
                ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertFalse(row(screen, 0).isActivated());
        // Idle state: no track title, both times at 0:00, play shown and pause gone.
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private static RecyclerView list(MivorioActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(MivorioActivity screen, int position) {
        // Idling lets the list bind pending rows; a position without a bound holder gives a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int drawableId(MivorioActivity screen, int id) {
        // Compares by the resource id the drawable was made from, as recorded by Robolectric's
        // shadow.
        return shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String sharedText(MivorioActivity screen) {
        // Each call takes the next started activity off the queue, so two shares in one test read
        // their own intents in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
