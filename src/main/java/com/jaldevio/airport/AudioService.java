/*
 * A bound client hands the service its Playlist and settings, and started intents carry the
 * commands. Each command moves one MediaPlayer through release, creation, asynchronous preparation
 * and start, while the playlist picks which index comes next or before. Every step is announced by
 * a broadcast limited to this app's package: track changed, state changed with the current item,
 * now-playing text, seek position and errors. The state is mirrored into the playlist so its
 * holder can read it, and the prepared flag guards every call that needs a prepared player.
 */
package com.jaldevio.airport;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through one MediaPlayer. Clients bind to it for its state and
 * send it the play, pause, stop, previous and next actions; it broadcasts every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared, and Paused only follows Playing.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.jaldevio.airport.audio.action.START";
    public static final String ACTION_PLAY = "com.jaldevio.airport.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.jaldevio.airport.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.jaldevio.airport.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.jaldevio.airport.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.jaldevio.airport.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.jaldevio.airport.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.jaldevio.airport.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.jaldevio.airport.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.jaldevio.airport.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_ERROR = "com.jaldevio.airport.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.jaldevio.airport.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.jaldevio.airport.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.jaldevio.airport.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.jaldevio.airport.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.jaldevio.airport.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.jaldevio.airport.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.jaldevio.airport.extra.ERROR_MESSAGE";

    /** The track to play when a play request names none and the playlist has no current track. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    /**
     * Taken from each command that carries it, otherwise kept, and echoed in every state
     * broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seeking
     * depend on it.
     */
    private boolean prepared;
    /**
     * Null means no track; stop clears it only after the Stopped broadcast.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            // With START_NOT_STICKY, a killed service is not restarted just to receive a null
            // intent, and commands without an action are ignored.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (intent.getAction()) {
            case ACTION_START:
                // START plays only when autoStart was turned on through setAutoStart, while PLAY
                // always tries.
                if (autoStart) {
                    play(requestedIndex(intent));
                }
                break;
            case ACTION_PLAY:
                play(requestedIndex(intent));
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // The playlist decides whether a previous or next track exists; playTrack then
                // plays its new current index from the start, even when the uri is the same.
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a START request plays the playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track's title, or its uri when it has no title; "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The playing position in milliseconds, 0 while preparing, -1 without a track. */
    public int getPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        }
        return currentItem != null ? 0 : -1;
    }

    /** The track's duration in milliseconds, -1 until it is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Seeking before preparation is dropped, and no position broadcast is sent.
        if (prepared) {
            player.seekTo(millis);
            Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoadingTrack() {
        return state == PlaybackState.Preparing;
    }

    public boolean isLiveStream() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLive();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from any player other than the current one is ignored, so a replaced track
        // cannot start playing.
        if (mp == player) {
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Applies the repeat mode: the playlist says which track follows, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance reports no following track, playback stops and the track is cleared.
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private int requestedIndex(Intent intent) {
        // Example: with no extra (-1) and the playlist at index 3, the result is 3. With no
        // playlist, or a current index below 0, the service's startIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0 && playlist != null) {
            index = playlist.getCurrentIndex();
        }
        return index < 0 ? startIndex : index;
    }

    /** Resumes the track at index when it is the paused one, else plays it from the start. */
    private void play(int index) {
        if (playlist == null || !playlist.canPlay(index)) {
            return;
        }
        // For the same track by uri, only the playlist index is updated: a paused player resumes,
        // while a playing or preparing one is left alone.
        if (currentItem != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // The old player is released first so only one ever exists, and prepared stays false until
        // the new one is ready.
        releasePlayer();
        // The index is set before getItem, so the playlist and currentItem agree.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The track, state and text broadcasts go out before preparation starts, so listeners see
        // Preparing together with the new item.
        sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);

        try {
            setDataSource(currentItem);
            // prepareAsync returns at once; onPrepared later starts playback, or onError calls
            // fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source, or an illegal-state error from the player, ends in fail, which stops
            // playback and broadcasts the error.
            fail();
        }
    }

    /** An asset track is read from the app's assets, under the playlist's folder when it has one. */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.hasAsset()) {
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
            // try-with-resources closes it here; the offset and length select the asset's bytes
            // within the package.
            try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            // Every other track is handed to the player as its uri string.
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        // Pausing applies only while playing; the preparing, paused and stopped states are left
        // unchanged.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (currentItem != null) {
            // Stopped is broadcast while currentItem still names the track, and only then is the
            // track cleared; with no track nothing happens.
            releasePlayer();
            setState(PlaybackState.Stopped);
            currentItem = null;
        }
    }

    /** Stops on a track that cannot be played and says so; the message follows the Stopped state. */
    private void fail() {
        // The message is built first because stop clears currentItem, after which the now-playing
        // text would be empty.
        String message = getString(R.string.error_cannot_play, getNowPlayingText());
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so the flag never outlives a release.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so whoever holds the playlist can read it
            // without going through the service.
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        return intent;
    }
}
