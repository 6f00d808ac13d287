/*
 * Holds the figures and stream title of a status page, as built by ShoutcastInfoTask.parse, plus
 * optional file tags. A single shared instance stands for missing data.
 */
package com.mivorio.dev781143.app1015996;

/**
 * What is known about a track beyond its playlist entry: for a live stream the figures of the
 * stream server's status page (7.html). The tag fields are read only by the leftover callbacks
 * (Audio5753xx_TrackInfoCallback, AudioItemTrackInfoCallback); the tag tasks hand their tags
 * over as strings.
 */
public class TrackInfo {
    /**
     * Shared by every caller of empty(), so it must be the same object each time.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    // Status page figures, in the order the page lists them.
    public int currentListeners;
    /**
     * The status field of the page, kept as the number the page gives.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * The songtitle field of the status page.
     */
    private final String streamName;

    // Tags of a file.
    public String artist;
    /**
     * Not set by the constructor, so these stay null unless assigned.
     */
    public String album;
    public String genre;
    public String year;

    /**
     * Takes the seven values of a status page, "cur,status,peak,max,unique,bitrate,songtitle".
     */
    public TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null is stored as the empty string, which is what makes getStreamName non-null.
        this.streamName = streamName != null ? streamName : "";
    }

    /**
     * The one instance that stands for "no data"; callers compare with it by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The title the stream reports, never null.
     */
    public String getStreamName() {
        return streamName;
    }
}
