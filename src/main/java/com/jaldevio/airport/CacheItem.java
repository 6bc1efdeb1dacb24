/*
 * A mutable record whose public fields callers set directly; a new one has progress 0.
 */
package com.jaldevio.airport;

/**
 * One record of the audio cache: where a track's file lives, whether it has been downloaded,
 * the track's cache or playback status and its progress.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to ERROR) and playback states (PLAYING to STOPPED) share this one
     * field.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;
    /**
     * A new record's file is the empty string, not null.
     */
    public String file = "";

    /**
     * A fresh record with no file, not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
