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
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastStatusHtml = message;
                break;
        }
    }
}
