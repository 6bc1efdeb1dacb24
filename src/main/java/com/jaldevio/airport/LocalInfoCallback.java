/*
 * Finishes the track info flow: it clears the progress dialog and the running task, fills the
 * screen's fields from the item and the tags, and then opens the dialog.
 */
package com.jaldevio.airport;

/**
 * Fills the track info fields from the result, then shows the track info dialog.
 */
final class LocalInfoCallback implements TrackInfoListener {
    final Audio196804 audio;
    final AudioItem item;

    LocalInfoCallback(Audio196804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio196804.DIALOG_PROGRESS);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The fields set above hold the dialog's content; no item is kept with them.
        this.audio.trackInfoItem = null;
        this.audio.showDialog(Audio196804.DIALOG_TRACK_INFO);
    }
}
