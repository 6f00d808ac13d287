/*
 * Runs in the background to read the tags of a track given by address or path, then hands them to
 * the listener on the main thread.
 */
package com.mivorio.dev781143.app1015996;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not packaged: an http(s) address, or a file path.
 */
final class RemoteMetadataTask extends AudioMetadataTask<String, String[]> {
    private final Listener listener;
    private String url;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Kept in a field because onPostExecute passes it along with the tags.
        url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Network sources use the overload that takes request headers, here an empty map.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException for a source it cannot open, so an
            // unreadable track yields null tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, tags, url);
    }
}
