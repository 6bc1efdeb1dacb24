/*
 * Adds no behaviour of its own; construction passes the listener straight to StreamInfoTask.
 */
package com.jaldevio.airport;

/**
 * The stream info task under the name the player screen uses for live tracks.
 */
final class RemoteInfoTask extends StreamInfoTask {
    RemoteInfoTask(Listener listener) {
        super(listener);
    }
}
