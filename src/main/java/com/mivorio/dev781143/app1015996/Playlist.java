/*
 * Keeps tracks and a cursor for playback, plus two helpers that create such lists. The cursor
 * currentIndex is always -1 or a valid index, and previous, advance and shuffle keep it so while
 * honouring repeatMode. PlaylistLoader persists a list to an app-private JSON file: save writes
 * it, and reading takes load followed by getPlaylist, since getPlaylist parses the object that
 * load stored. PlaylistBuilder turns parallel resource arrays into tracks, fetching RSS feeds
 * inline, and build then copies its fields and tracks into a new Playlist. Both helpers keep
 * volatile state so that another thread can cancel or poll them.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Shuffling reorders the list itself, so moving
 * to the next or previous track always follows the list order.
 */
public class Playlist {

    /**
     * These enum constants are saved by name() and read back with valueOf, so renaming one makes
     * playlist files saved before the change fail to load with an IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { AUTOMATIC }

    /**
     * Why the list moves on: a user's skip, or the end of the track that played.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Track types used in the R.array.*_track_types arrays; any other type ("remote") is a remote
     * file. A feed is an RSS podcast feed whose items become remote tracks when the list is
     * expanded.
     */
    static final String TRACK_TYPE_ASSET = "asset";
    static final String TRACK_TYPE_LIVE = "live";
    static final String TRACK_TYPE_FEED = "feed";

    public String id;
    public String title;
    public String key;
    /** Asset tracks are packaged under assets/&lt;folder&gt;/. */
    public String folder = "playlist";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String copyright;
    public long lastSync;
    public String clearPassword;
    public String password;
    public boolean checkMd5;

    /**
     * Appended to only while a list is created, by getPlaylist and build; the navigation methods
     * reorder or index it but never add or remove tracks.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. Every setter here leaves it at -1 or a valid index, so
     * getCurrentItem returns null only in the -1 case.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Called before a playlist is handed to the player; there is no shared state to prepare.
     */
    public static void beginSync() {
    }

    /**
     * True when one of the track types is a feed, which has to be fetched before its tracks
     * are known.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        for (String type : context.getResources().getStringArray(typesId)) {
            if (TRACK_TYPE_FEED.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing, which lets
        // getCurrentItem and getUrl pass -1 through.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moves the cursor; an index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: 2 stays 2, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the row is the current track.
     */
    public boolean isSelectable(int index) {
        // -1 never matches, so with no current track no row is selectable.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSame, the same test that sameAs and hasSameTracks rely on; the first
            // match wins.
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track. At the first track it wraps to the last when all tracks repeat and
     * otherwise stays at the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Reached at index 0 or with no current track (-1). With 3 tracks and ALL_TRACKS the
            // cursor goes to 2; otherwise it goes to 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves on one track. A completed track is played again when one track repeats. After the
     * last track the list starts over when all tracks repeat; otherwise no track is current (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a completed track repeats under ONE_TRACK; a manual skip still moves on, and with
        // no current track the list starts at index 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int next = currentIndex + 1;
        // Example with 3 tracks at index 2: ALL_TRACKS gives 0, while OFF, or ONE_TRACK with a
        // manual skip, gives -1.
        if (next >= items.size()) {
            next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentIndex = next;
    }

    /**
     * Reorders the tracks at random; the current track stays current at its new position.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The same object is still in the list, so indexOf finds its new position; with no
            // current track the cursor stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Same object.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /**
     * Same content: the same id and the same tracks, in any order.
     */
    public boolean sameAs(Playlist other) {
        // Two null ids count as equal. Each of this list's tracks must appear somewhere in the
        // other, matched with isSame through indexOf.
        if (other == null || other.size() != size() || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Ids and the other fields are ignored; only the track sequence is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a playlist file from app-private storage and writes one. The file is JSON with the
     * time it was written ("timestamp", ms) and the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a thread other than the one running load or save can set CANCELLED or poll
         * the state and see the change at once; load checks it between buffer reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds taken from the file after load, or the write time after save.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load and read by getPlaylist, so getPlaylist needs a completed load first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp. FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked after each 8 KB read, so a large file stops soon
                    // after state becomes CANCELLED.
                    while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled load keeps state CANCELLED and leaves json and timestamp as they
                    // were, so getPlaylist must not follow it.
                    return;
                }
                // Decodes as UTF-8, the encoding save writes; a missing or non-numeric timestamp
                // is a JSONException and becomes an IOException with state FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the file read by {@link #load(Context, String)}.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // optString with a null fallback turns absent text fields into null.
                result.id = p.optString("id", null);
                result.title = p.optString("title", null);
                result.key = p.optString("key", null);
                result.folder = p.optString("folder", null);
                result.author = p.optString("author", null);
                result.imageUrl = p.optString("imageUrl", null);
                result.description = p.optString("description", null);
                result.link = p.optString("link", null);
                result.copyright = p.optString("copyright", null);
                result.clearPassword = p.optString("clearPassword", null);
                result.password = p.optString("password", null);
                // Unlike the text fields, these keys are required: a missing one throws
                // JSONException, reported as an IOException with state FAILED.
                result.lastSync = p.getLong("lastSync");
                result.checkMd5 = p.getBoolean("checkMd5");
                // valueOf throws IllegalArgumentException for a name that no constant has; it is
                // caught below together with the JSON errors.
                result.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                result.playlistMode = PlaylistMode.valueOf(p.getString("playlistMode"));
                result.playbackState = AudioService.PlaybackState.valueOf(p.getString("playbackState"));
                JSONArray tracks = p.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.MediaType.valueOf(t.getString("mediaType")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    result.items.add(item);
                }
                // Done after the tracks are added, since setCurrentIndex checks against them; a
                // stored index beyond the list becomes -1.
                result.setCurrentIndex(p.getInt("currentIndex"));
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // Builds the same key set that getPlaylist reads; a key added here must be read
                // there too, and the other way round.
                JSONObject p = new JSONObject();
                // A null field is left out of the object rather than stored, and getPlaylist's
                // null fallback restores it as null.
                p.put("id", playlist.id);
                p.put("title", playlist.title);
                p.put("key", playlist.key);
                p.put("folder", playlist.folder);
                p.put("author", playlist.author);
                p.put("imageUrl", playlist.imageUrl);
                p.put("description", playlist.description);
                p.put("link", playlist.link);
                p.put("copyright", playlist.copyright);
                p.put("clearPassword", playlist.clearPassword);
                p.put("password", playlist.password);
                p.put("lastSync", playlist.lastSync);
                p.put("checkMd5", playlist.checkMd5);
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("playlistMode", playlist.playlistMode.name());
                p.put("playbackState", playlist.playbackState.name());
                // The raw index is saved, -1 included; getPlaylist passes it back through
                // setCurrentIndex.
                p.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("mediaType", item.mediaType.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                p.put("items", tracks);
                // Also kept in the field, where callers can read the time of the last save.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", p);
                // MODE_PRIVATE replaces any earlier file of that name and keeps the file readable
                // only by this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (files, titles, descriptions, types).
     * Feeds are fetched and their items appended as remote tracks; that may take a while, so
     * it runs on a worker thread and can be cancelled from another one.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String key;
        public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String copyright;
        public long lastSync;
        public String clearPassword;
        public String password;
        public boolean checkMd5;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started and running are volatile so that threads polling isPending and isRunning see the
         * worker's changes; cancelled is volatile so that cancel from another thread stops the
         * loops in addTracks and addFeed.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set only on the thread that runs addTracks and read by build; once it is true, no
         * further entries are added and build returns null.
         */
        private boolean failed;

        /**
         * An empty builder; the screens fill in its fields.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds the tracks of the context's string arrays. Used for lists without feeds, so
         * nothing is fetched.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            // The four arrays are indexed together, so titles, descriptions and types need at
            // least as many entries as files.
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per entry, and the items of each feed entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // Entries are taken in array order, and a feed's items are appended at the feed's
            // position; the loop stops early once cancelled or after a feed fails.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                String type = types[i];
                if (TRACK_TYPE_FEED.equals(type)) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // The remaining entries are skipped and build returns null, so one bad
                        // feed discards the whole list.
                        failed = true;
                    }
                } else {
                    // Example: type "live" gives STREAM, "asset" gives ASSET, and "remote" or any
                    // other text, null included, gives REMOTE.
                    AudioItem.MediaType mediaType = TRACK_TYPE_LIVE.equals(type) ? AudioItem.MediaType.STREAM
                            : TRACK_TYPE_ASSET.equals(type) ? AudioItem.MediaType.ASSET : AudioItem.MediaType.REMOTE;
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], mediaType));
                }
            }
            return this;
        }

        /**
         * Fetches an RSS feed, appends its enclosures as remote tracks and takes over the
         * channel's author, image, description, link and copyright.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing the iTunes tags keep their prefix ("itunes:author").
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // from the stream itself.
                parser.setInput(in, null);
                // item is non-null only between an item's start and end tags, which is how the
                // same tag names are told apart at channel and item level.
                AudioItem item = null;
                boolean inImage = false;
                int event;
                // Cancellation is checked before each parser event; the tracks found so far stay
                // in items.
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            // Only items that got an enclosure url are kept; an item without one,
                            // or whose enclosure lacks the url attribute, is dropped.
                            if (item != null && item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.MediaType.REMOTE);
                    } else if ("enclosure".equals(name) && item != null) {
                        // The enclosure replaces item with a new track carrying its url and the
                        // title, description and artist read so far; tags after the enclosure fill
                        // in that new object.
                        AudioItem enclosure = new AudioItem(parser.getAttributeValue(null, "url"), item.title,
                                item.description, AudioItem.MediaType.REMOTE);
                        enclosure.artist = item.artist;
                        item = enclosure;
                    } else if ("title".equals(name) && item != null) {
                        item.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        if (item != null) {
                            item.description = parser.nextText();
                        } else if (!inImage) {
                            // An image's own description is skipped so that it does not replace
                            // the channel's.
                            description = parser.nextText();
                        }
                    } else if ("itunes:author".equals(name)) {
                        if (item != null) {
                            item.artist = parser.nextText();
                        } else {
                            author = parser.nextText();
                        }
                    } else if (item != null) {
                        continue;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("itunes:image".equals(name)) {
                        // itunes:image always overwrites imageUrl, while an image url is used only
                        // if imageUrl is still null, so with both present the href is kept in
                        // either order.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("url".equals(name) && inImage && imageUrl == null) {
                        imageUrl = parser.nextText();
                    } else if ("link".equals(name) && !inImage) {
                        link = parser.nextText();
                    } else if ("copyright".equals(name)) {
                        copyright = parser.nextText();
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when a feed could not be fetched or the build was cancelled.
         */
        public Playlist build() {
            // Marks the build finished for isPending and isRunning, even when it returns null.
            started = true;
            running = false;
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.key = key;
            playlist.playlistMode = playlistMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.lastSync = lastSync;
            playlist.clearPassword = clearPassword;
            playlist.password = password;
            playlist.checkMd5 = checkMd5;
            // Copies the track references into the playlist's own list, so tracks added to the
            // builder later do not change this playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
