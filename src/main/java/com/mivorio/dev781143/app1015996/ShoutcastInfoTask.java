/*
 * Runs in the background to fetch a live stream's status page and parse it into a TrackInfo. On
 * the main thread it tells the listener either the parsed info or, on failure, the stream address.
 * parse is static and can be used without a task.
 */
package com.mivorio.dev781143.app1015996;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a SHOUTcast v1 live stream: the same scheme, host and port as
 * the stream address, path /7.html.
 */
final class ShoutcastInfoTask extends AudioMetadataTask<String, TrackInfo> {

    /** Told the status of a live stream, or the stream address whose status page failed. */
    interface Listener {
        /**
         * Called on the main thread with the parsed figures.
         */
        void onTrackInfoRetrieved(TrackInfo info);

        /**
         * Called with the stream address when the page could not be fetched or parsed.
         */
        void onHtmlMetadataError(String url);
    }

    private final Listener listener;
    private String url;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Kept for onPostExecute, which reports it on failure.
        url = params[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // v1 servers answer 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads to end of stream, since read returns -1 there.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to a character, so decoding never fails.
                return parse(body.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onHtmlMetadataError(url);
        } else {
            listener.onTrackInfoRetrieved(info);
        }
    }

    /**
     * Reads "cur,status,peak,max,unique,bitrate,songtitle" from the page text; the title keeps any
     * commas. Null when the page is not a status page.
     */
    static TrackInfo parse(String html) {
        // Tags are removed before splitting. The limit of 7 leaves any further commas in the
        // title: "<body>3,1,9,100,5,128,Song, Live</body>" gives the title "Song, Live".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Any non-numeric figure, or a page with too few fields, makes the whole page
                // count as not a status page.
                figures[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                values[6]);
    }
}
