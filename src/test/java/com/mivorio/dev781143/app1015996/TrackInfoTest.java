/*
 * Robolectric tests of track info. One test feeds ShoutcastInfoTask.parse status-page bodies and
 * checks either the six figures and a title that keeps its commas, or a null result. The other
 * starts StubServer, builds the Audio575302 screen and opens the info dialog for an asset row and
 * a stream row. The ask helper drives the context menu and returns the dialog shown after the
 * spinner, while item, find, text and shown read the list and the dialog's views. tearDown stops
 * whichever server the fields last hold.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info from the context menu (on Audio575302) and the status-page rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Assigned again when the live test restarts the server, so tearDown always stops the latest
     * instance and frees port 8765.
     */
    private StubServer server;
    private Audio575302 screen;

    @After
    public void tearDown() {
        // Stays null for the parse-only test, which never starts a server.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statusPageKeepsCommasInTitleAndRefusesOtherPages() {
        // The six figures come first in the order cur, online, peak, max, unique, bitrate, and
        // everything after the sixth comma is the title, so "Band, Song, Live" survives whole.
        TrackInfo info = ShoutcastInfoTask.parse("<html><body>3,1,5,32,4,128,Band, Song, Live</body></html>");
        assertEquals("Band, Song, Live", info.getStreamName());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // A body without the comma-separated figures gives null rather than a partly filled
        // TrackInfo.
        assertNull(ShoutcastInfoTask.parse("<html><body><p>Not a status page.</p></body></html>"));
        // A non-numeric figure ("many"), here also without the html wrapper, gives null as well.
        assertNull(ShoutcastInfoTask.parse("1,1,many,32,4,128,Song"));
    }

    @Test
    public void trackInfoShowsAssetTagsAndLiveStatusAndSkipsAFailedStatusPage() throws Exception {
        // Port 8765 is also the port the server is restarted on below.
        server = StubServer.start(8765);
        Phone.setUp(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(Audio575302.class).setup().get();
        // The list must have rows before find runs, since find has no upper bound.
        Phone.until(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() > 0, 5000);
        int asset = find(AudioItem.MediaType.ASSET);
        int live = find(AudioItem.MediaType.STREAM);

        // Asset: the device reads its tags (YEAR missing, so DATE).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_DATE, "1999");
        Dialog dialog = ask(asset);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // The status row is hidden for an asset.
        assertFalse(shown(dialog, R.id.shoutcast_text));

        // Live stream: the figures of the server's status page.
        AudioItem stream = item(live);
        dialog = ask(live);
        // Only the start is checked: the item's title followed by a line separator.
        assertTrue(text(dialog, R.id.title_text).startsWith(stream.title + System.getProperty("line.separator")));
        String status = text(dialog, R.id.shoutcast_text);
        // The stub reports status 1 while running and a maximum of 32, its default for stub.max.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertFalse(shown(dialog, R.id.artist_text));

        // Status page unreachable: the dialog shows the item alone and the address is remembered...
        server.stop();
        dialog = ask(live);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        // The failed address is kept in lastBadHtml, and this is what lets the next request skip
        // the fetch.
        assertEquals(stream.uri, screen.lastBadHtml);
        // ...so it is not fetched again, even with the server back.
        server = StubServer.start(8765);
        dialog = ask(live);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    /** Chooses track info in the row's context menu; the spinner shows until the info dialog. */
    private Dialog ask(int index) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            // The user closes the last info dialog. Robolectric prepares a managed dialog only when
            // it creates it (a device at every show), so it is removed to be prepared again.
            open.cancel();
            screen.removeDialog(2);
        }
        // onContextItemSelected is called directly with a built item, its id set to the row index
        // and its group to 6; no menu is shown.
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        // The spinner must already be up when the call returns, before the info is ready.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Phone.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Guards against returning a dialog that was closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private AudioItem item(int index) {
        return ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(index);
    }

    private int find(AudioItem.MediaType type) {
        // With no row of the requested type, the loop runs past the end of the list.
        for (int i = 0; ; i++) {
            if (item(i).mediaType == type) {
                return i;
            }
        }
    }

    private static boolean shown(Dialog dialog, int id) {
        // A view id that is missing from the dialog throws NullPointerException here rather than
        // reading as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
