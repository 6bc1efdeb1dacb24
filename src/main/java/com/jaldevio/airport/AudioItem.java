/*
 * Holds a track's uri, texts and source type and travels between components as a Parcelable. The
 * parcel holds seven strings in a fixed order that CREATOR reads back. isSameTrack compares only
 * uris, loosely, while equals compares every field.
 */
package com.jaldevio.airport;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is and what it is called.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from, named in the track-type arrays by its lower-case word.
     */
    public enum Type {
        ASSET, FILE, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The match ignores case, so url and URL both give URL; an unknown or null word falls back
         * to ASSET.
         */
        static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * empty() returns this same object every time, so all callers share it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * The tag texts default to empty and are not constructor arguments, so they are filled in
     * after construction.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean hasAsset() {
        return type == Type.ASSET && hasUri();
    }

    /**
     * The asset's path: relative to the playlist's folder, or the uri alone without one.
     */
    String assetPath(String folder) {
        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder gives
        // a.mp3.
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /**
     * Only tracks fetched from a server, and not live, can be saved for offline use.
     */
    public boolean isDownloadable() {
        // FILE, ASSET and LIVE tracks, and URL tracks with an empty uri, all return false.
        return type == Type.URL && hasUri();
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Uris are trimmed and compared ignoring case, so " A.mp3" matches "a.mp3". A null uri
        // counts as empty, and a null item never matches.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Equality.same(uri, other.uri) && Equality.same(title, other.title)
                && Equality.same(description, other.description) && Equality.same(artist, other.artist)
                && Equality.same(album, other.album) && Equality.same(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return java.util.Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is set last, after the three tag strings are read, because the reads must
            // follow writeToParcel's order exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
