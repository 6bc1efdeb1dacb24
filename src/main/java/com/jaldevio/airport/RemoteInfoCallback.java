/*
 * Adapts stream info task callbacks to the player activity: each result goes to showTrackInfo with
 * the stored item, and a failure message is written into the activity's lastStatusHtml field.
 */
package com.jaldevio.airport;

/**
 * Forwards stream info results to the activity.
 */
final class RemoteInfoCallback implements StreamInfoTask.Listener {
    final Audio196804 audio;
    final AudioItem item;

    RemoteInfoCallback(Audio196804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // StreamInfoTask calls this on every run, with empty info after a failure, so the item is
        // always shown.
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only an unreachable server or one that gives no status page records the message; other
        // codes are ignored.
        switch (code) {
            case StreamInfoTask.CODE_NOT_STATUS_PAGE:
            case StreamInfoTask.CODE_UNREACHABLE:
                this.audio.lastStatusHtml = message;
                break;
        }
    }
}
