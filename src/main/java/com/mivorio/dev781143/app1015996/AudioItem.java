/*
 * Items are compared by uri alone through isSame and areSame: two objects with the same uri count
 * as one track, and the empty item matches nothing. The media type decides handling: assets are
 * read from the app package, REMOTE items may be cached, and streams and remote files both count
 * as network items. Items travel as Parcelables, tag fields included.
 */
package com.mivorio.dev781143.app1015996;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of media it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of media an item is: a live stream, a file packaged in the app's assets (uri
     * relative to the playlist folder) or a remote file that can be downloaded to the cache.
     */
    public enum MediaType {
        STREAM, ASSET, REMOTE;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Its null uri makes isSame false for every pairing, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, MediaType.REMOTE);

    public final String uri;
    public final MediaType mediaType;
    /**
     * title, description and the tags can change; uri and mediaType are fixed.
     */
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /**
     * A placeholder that is the same track as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of {@link #isSame(AudioItem)}.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; isSame handles a null second one.
        return a != null && a.isSame(b);
    }

    /**
     * Two items are the same track when they have the same address.
     */
    public boolean isSame(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isCacheable() {
        return mediaType == MediaType.REMOTE;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /**
     * True for items reached over the network (remote files and live streams).
     */
    public boolean isRemote() {
        return mediaType != MediaType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads in exactly this order: uri, title, description, type name, artist, album,
        // year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(mediaType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings and the type name are
            // read in write order. valueOf needs the name written above.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    MediaType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
