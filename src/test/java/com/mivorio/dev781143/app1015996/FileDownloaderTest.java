/*
 * Drives FileDownloader end to end against a local StubServer, with Phone standing in for the
 * system. setUp starts the server, resets Phone and registers one local receiver. That receiver
 * records the last segment of every FileDownloader broadcast action in got and keeps the latest
 * intent in last. Each test builds a start intent with start, then polls Phone.until, which runs
 * the queued service intents and the main looper, until the expected broadcast shows up. The
 * assertions then check the order of broadcasts, the extras of the last one, and what stayed on
 * disk, including the .part file.
 */
package com.mivorio.dev781143.app1015996;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1015996.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FileDownloader with HttpDownloader against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra key the service reads and broadcasts; start and the assertions both
     * append the extra's name to it.
     */
    static final String X = "com.mivorio.dev781143.app1015996.extra.";
    static final String BASE = "http://127.0.0.1:8791";
    private StubServer server;
    private Application app;
    /**
     * Action suffixes in arrival order, for example DOWNLOADING, PROGRESS, then DOWNLOADED. They
     * are filled on the main looper whenever Phone drains it.
     */
    private final List<String> got = new ArrayList<>();
    private Intent last;

    @Before
    public void setUp() throws Exception {
        // tearDown stops the server, so each test starts a fresh one on the same port, which must
        // match BASE.
        server = StubServer.start(8791);
        app = RuntimeEnvironment.getApplication();
        // Phone.setUp must come before the registration below. It clears LocalBroadcastManager's
        // singleton, so a receiver registered earlier would sit on the discarded instance and
        // never hear the service.
        Phone.setUp(app);
        IntentFilter filter = new IntentFilter();
        for (String s : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast." + s);
        }
        // An intent matches only if every category it carries is listed in the filter, so
        // CATEGORY_DEFAULT is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, so an action ending in
                // broadcast.DOWNLOADED is stored as DOWNLOADED.
                got.add(action.substring(action.lastIndexOf('.') + 1));
                last = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File start(String path) {
        // The target is the cache folder's dl/ plus the last path segment; for example
        // /audio/tone1.wav gives dl/tone1.wav. The tests look for this file and its .part sibling.
        File file = new File(app.getCacheDir(), "dl/" + path.substring(path.lastIndexOf('/') + 1));
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", BASE + path);
        intent.putExtra(X + "TO_PATH", file.getPath());
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "TIMESTAMP", 1L);
        // Listing text/html as unacceptable is what makes /page.html end in ERROR in
        // refusesHtmlWithErrorAndLeavesNoFile.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // This only queues the intent; nothing runs until Phone.until or Phone.settle hands it to
        // the service.
        app.startService(intent);
        return file;
    }

    @Test
    public void downloadsWithProgressAndDownloadedBroadcasts() {
        File file = start("/audio/tone1.wav");
        assertTrue(Phone.until(() -> got.contains("DOWNLOADED"), 5000));
        assertEquals("DOWNLOADING", got.get(0));
        assertEquals("PROGRESS", got.get(1));
        assertEquals("DOWNLOADED", got.get(got.size() - 1));
        assertEquals(file.getAbsolutePath(), last.getStringExtra(X + "TO_PATH"));
        // The downloaded size must equal the server's source file, which is read relative to the
        // working directory.
        assertEquals(new File("stubs/server/files/tone1.wav").length(), file.length());
    }

    @Test
    public void refusesHtmlWithErrorAndLeavesNoFile() {
        File file = start("/page.html");
        assertTrue(Phone.until(() -> got.contains("ERROR"), 5000));
        assertTrue(last.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(got.contains("DOWNLOADED"));
        assertFalse(file.exists());
        // After the refusal, neither the target nor its partial .part file may remain.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        File file = start("/live");
        // Waiting for PROGRESS makes sure the /live download is under way before any cancel
        // arrives.
        assertTrue(Phone.until(() -> got.contains("PROGRESS"), 5000));
        Intent cancel = new Intent("com.mivorio.dev781143.app1015996.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class);
        // A request for another source leaves the download running.
        app.startService(new Intent(cancel).putExtra(X + "FROM_URI", BASE + "/other"));
        // settle runs the queued cancel and the looper, so any CANCELLED it caused would already
        // be in got.
        Phone.settle();
        assertFalse(got.contains("CANCELLED"));
        cancel.putExtra(X + "FROM_URI", BASE + "/live");
        // This cancel names the running source and carries a TIMESTAMP of 2, later than the 1 the
        // download started with.
        cancel.putExtra(X + "TIMESTAMP", 2L);
        app.startService(cancel);
        assertTrue(Phone.until(() -> got.contains("CANCELLED"), 5000));
        Phone.settle();
        // The requests are not downloads: no error follows them.
        assertFalse(got.contains("ERROR"));
        // A request without a source cancels whatever runs, here nothing.
        got.clear();
        // A cancel carrying only the action and the component, with no FROM_URI extra.
        app.startService(new Intent(cancel.getAction(), null, app, FileDownloader.class));
        Phone.settle();
        assertTrue(got.contains("CANCELLED"));
        assertFalse(got.contains("ERROR"));
        assertFalse(got.contains("DOWNLOADED"));
        // The cancelled download leaves neither the file nor its .part behind.
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }
}
