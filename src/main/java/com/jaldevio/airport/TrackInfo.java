/*
 * Pulls three text tags from a MediaMetadataRetriever that has a data source and normalises them:
 * trimmed, and never null. release frees a retriever and swallows any failure.
 */
package com.jaldevio.airport;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a local track; a missing tag is an empty string.
 */
final class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the data source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Lets callers release from a finally block without a try of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more can be done with a retriever that fails to release.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag of "  Tower " becomes "Tower", and a missing tag becomes empty.
        return value == null ? "" : value.trim();
    }
}
