package com.jaldevio.airport;

/**
 * Fills the track info fields from the result, then shows dialog 2.
 */
final class Audio196804$17 implements TrackInfoListener {
    final Audio196804 audio;
    final AudioItem item;

    Audio196804$17(Audio196804 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio196804.access$5000(this.audio);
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
        Audio196804.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        Audio196804.access$5200(this.audio);
        this.audio.showDialog(2);
    }
}
