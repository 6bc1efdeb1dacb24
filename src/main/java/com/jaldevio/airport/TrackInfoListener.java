/*
 * Implemented by whatever waits for a tag read; an implementation must handle the null case.
 */
package com.jaldevio.airport;

/**
 * Receives the tags of a local track on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
