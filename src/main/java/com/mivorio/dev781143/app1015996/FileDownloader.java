/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's extras. onStartCommand runs on the main thread before
 * super queues an intent, so a CANCEL request can flag the running download there; onHandleIntent
 * later receives that same CANCEL intent and ignores it. downloadFile holds a Wi-Fi lock while
 * HttpDownloader.download runs. The ProgressListener it installs broadcasts progress and returns
 * the cancel flag to HttpDownloader. The fields fromUri, timestamp, cancelled and progressListener
 * are volatile because one thread writes them and the other reads them.
 */
package com.mivorio.dev781143.app1015996;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it after the download returns
     * to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled; onStartCommand compares a cancel's FROM_URI
     * and TIMESTAMP against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download; cancelling sets its own flag so its next onProgress
     * returns true.
     */
    volatile ProgressListener progressListener;
    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a download still running sees cancellation at
        // its next progress callback.
        cancelled = true;
        if(progressListener!=null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was served in onStartCommand and is no download.
        if("com.mivorio.dev781143.app1015996.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which the cancel check treats as matching any cancel
        // time.
        timestamp = intent.getLongExtra("com.mivorio.dev781143.app1015996.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev781143.app1015996.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1015996.extra.OVERWRITE",
                true);
        if(fromUri!=null && toPath!=null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download is reported as cancelled even when downloadFile returned its
            // file; a null file means an error was already broadcast.
            if(cancelled)
                broadcastCancelled(fromUri, intent);
            else if(file!=null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        } else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Resolves the target: for a directory it appends the name URLUtil guesses from the URI, so a
     * URI whose path ends in report.pdf becomes dir/report.pdf. With overwrite false an existing
     * file is returned without any network access, and the caller reports it as downloaded.
     * Returns null after broadcasting an error on IOException.
     */
    private File downloadFile(String uriString, String filePath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if(uriString==null || filePath==null)
            return null;
        File toFile = new File(filePath);
        if(toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uriString, null, null);
            // IllegalArgumentException is not caught below, so it propagates out of
            // onHandleIntent.
            if(filename==null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        if(!overwrite && toFile.exists())
            return toFile;
        android.net.wifi.WifiManager.WifiLock wifiLock;
        WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context
                .WIFI_SERVICE);
        // A full-mode lock keeps the Wi-Fi radio active during the transfer.
        wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(wifiLock!=null) {
                // Not reference-counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException uoe) {
                    // A failed acquire is only logged; the download proceeds without the lock.
                    uoe.printStackTrace();
                }
            }
            broadcastDownloading(uriString, toFile.getAbsolutePath(), originalIntent);
            // Assigned before download starts so a cancel arriving meanwhile can reach it; the
            // copied intent gives progress broadcasts the request's extras.
            progressListener = new ProgressListener(uriString, new Intent(originalIntent));
            HttpDownloader.download(uriString, toFile, acceptHeader, unacceptableMimeTypes,
                    progressListener);
            return toFile;
        } catch(IOException ioe) {
            ioe.printStackTrace();
            broadcastError(uriString, ioe.getMessage(), originalIntent);
        } finally {
            // isHeld guards the case where acquire failed; runs on success, IOException and any
            // other exception.
            if(wifiLock!=null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null)
            intent.putExtras(originalIntent.getExtras());
        // Written after the copied extras so they replace the request's own values; TO_PATH
        // becomes the resolved path, which differs when the request named a directory.
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total,
            Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1015996.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent!=null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.PROGRESS_BYTES", progress);
        // total is whatever setTotalBytes last stored, 0 if it was never called.
        intent.putExtra("com.mivorio.dev781143.app1015996.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            String action = intent.getAction();
            if(action!=null && action.equals("com.mivorio.dev781143.app1015996.FileDownloader.action.CANCEL")) {
                String source = intent.getStringExtra("com.mivorio.dev781143.app1015996.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("com.mivorio.dev781143.app1015996.extra.TIMESTAMP", 0);
                // A cancel stamped before the running request is stale: with request timestamp
                // 1000, a cancel at 900 is ignored while 1000, 1200 or 0 match.
                boolean newer = cancelTime==0 || timestamp==0 || cancelTime>=timestamp;
                // && binds tighter than ||, so a cancel without FROM_URI stops any download even
                // when stale; otherwise the URI must be non-empty, equal the current one and be
                // newer.
                if(source==null || (source.length()>0 && source.equals(fromUri)) && newer) {
                    cancelled = true;
                    if(progressListener!=null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // IntentService queues every intent here, cancels included, which is why onHandleIntent
        // returns early for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts and carries a cancel flag of its
     * own.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long readBytes) {
            if(!cancelled)
                broadcastProgress(fromUri, readBytes, totalBytes, originalIntent);
            // Returns true once cancelled; no progress broadcast is sent from then on.
            return cancelled;
        }

        /**
         * With totalBytes 104857600, 5% is 5242880, above the 2097152 floor, so the buffer is 5
         * MB; with totalBytes still 0 it is 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // Use a buffer size of 2MB or 5% of the file size, whichever is greater
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the TOTAL_BYTES extra of progress broadcasts and the buffer size.
            this.totalBytes = totalBytes;
        }
    }
}
