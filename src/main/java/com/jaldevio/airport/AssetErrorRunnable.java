/*
 * Runs when a track's tags cannot be read. It closes the progress dialog, drops the info task and
 * its item, and shows the track-info dialog filled only from the AudioItem's title and
 * description.
 */
package com.jaldevio.airport;

/**
 * Shows track info with only the item's title and description; the other fields are emptied so
 * earlier values do not linger.
 */
final class AssetErrorRunnable implements Runnable {
    final Audio196804 audio;
    final AudioItem item;

    AssetErrorRunnable(Audio196804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio196804.DIALOG_PROGRESS);
        this.audio.infoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Every field is set before showDialog, so all of them are in place when the dialog
        // appears, and the scroll position starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio196804.DIALOG_TRACK_INFO);
    }
}
