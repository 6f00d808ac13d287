/*
 * Reads the title, artist, album and year tags of one packaged audio file on a background thread.
 * It hands them, or a failure, to its listener on the main thread.
 */
package com.mivorio.dev781143.app1015996;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged audio file, given as an AssetFileDescriptor, which it closes.
 */
final class AssetMetadataTask extends AudioMetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both paths, so the retriever is released and the descriptor closed whether
            // or not the tags were read.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The source is null because an asset has no URL to report.
        deliverTags(listener, tags, null);
    }
}
