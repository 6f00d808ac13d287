/*
 * Subclasses read in doInBackground and report in onPostExecute through the static helpers here.
 * readTags collects four tags in a fixed order, release frees a retriever, and deliverTags turns
 * the array, or its absence, into exactly one listener call. Listener serves tag reads;
 * DownloadCallback serves status-page results and status codes.
 */
package com.mivorio.dev781143.app1015996;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info tasks (live status page, asset tags, remote tags). The screens keep
 * the running one so the progress dialog can cancel it; a cancelled task never calls back.
 */
abstract class AudioMetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Told the tags of a track, or that none could be read. */
    interface Listener {
        void onMetadataRetrieved(String title, String artist, String album, String year);

        void onStreamMetadataError(String url);
    }

    /** Told the status-page result of a stream, or a status code with its message. */
    interface DownloadCallback {
        void onDownloaded(TrackInfo result);

        void onStatus(String message, int code);
    }

    /**
     * Reads title, artist, album and year (the date when there is no year) from a retriever whose
     * data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The year is read first, so the date key is read only when the file has no year tag.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        // deliverTags unpacks this order: title, artist, album, year. A missing tag stays null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException. Callers run it in finally blocks, and a
            // failed release is ignored.
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /** Hands tags read by a tag task to its listener; null tags mean the source could not be read. */
    static void deliverTags(Listener listener, String[] tags, String source) {
        if (tags == null) {
            // The source is passed on unchanged; it is null when the task had no URL.
            listener.onStreamMetadataError(source);
        } else {
            listener.onMetadataRetrieved(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
