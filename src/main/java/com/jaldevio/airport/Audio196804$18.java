package com.jaldevio.airport;

/**
 * Shows track info with only the item's title and description; the other fields are emptied so
 * earlier values do not linger.
 */
final class Audio196804$18 implements Runnable {
    final Audio196804 audio;
    final AudioItem item;

    Audio196804$18(Audio196804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio196804.access$5000(this.audio);
        Audio196804.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio196804.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
