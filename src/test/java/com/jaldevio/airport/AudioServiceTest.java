/*
 * Drives AudioService by calling onStartCommand with the action strings the service itself
 * reports, over a three-asset playlist, then reads back its state and broadcasts. Robolectric's
 * fake media player gives every source a length of 3000 ms. Playback time advances only when the
 * main looper is idled, so wait(n) moves the track position by n ms. Each test covers one
 * behaviour: play, pause and stop order, shuffle stepping, repeat modes, seeking, naming, and
 * errors.
 */
package com.jaldevio.airport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player service, driven by its actions as the player screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports 3000 ms, so a wait of 3100 ms carries a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist();
        // Id and items are set directly, and the service receives the playlist before any test
        // action.
        playlist.id = "Audio196804/test";
        playlist.items = new ArrayList<>(Arrays.asList(
                new AudioItem("boarding_call.ogg", "Boarding Call", "", AudioItem.Type.ASSET),
                new AudioItem("departure_chime.ogg", "Departure Chime", "", AudioItem.Type.ASSET),
                new AudioItem("runway_hum.ogg", "Runway Hum", "", AudioItem.Type.ASSET)));
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no track extra, as pause, stop, next and previous are sent; play
        // with -1 resumes.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        // Flags 0 and start id 1, then one idle so that queued work runs.
        service.onStartCommand(intent, 0, 1);
        wait(0);
    }

    private void wait(int millis) {
        // idleFor advances the looper clock, which also moves the fake player's position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Every broadcast of the action must carry the default category.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts(AudioService.BROADCAST_STATE_CHANGED)) {
            // State names in broadcast order; a single play gives Preparing, then Playing.
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
        return states;
    }

    @Test
    public void playingATrackPlaysItsAssetAndMovesThePosition() {
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals("Departure Chime", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        // The duration comes from the fake player's 3000 ms.
        assertEquals(3000, service.getDuration());
        wait(1000);
        // One second of idling moves the position by 1000 ms.
        assertEquals(1000, service.getPosition());
        // 3000 ms formats as 0:03; 3665000 ms, over an hour, formats as 1:01:05.
        assertEquals("0:03", TimeUtils.format(service.getDuration()));
        assertEquals("1:01:05", TimeUtils.format(3665000));
    }

    @Test
    public void pauseResumeAndStopBroadcastTheirStatesInOrder() {
        send(service.getPlayAction(), 0);
        wait(500);
        send(service.getPauseAction(), -1);
        wait(1000);
        assertTrue(service.isPaused());
        // The position froze at the pause: 500 ms, though 1000 ms more have passed.
        assertEquals(500, service.getPosition());

        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);

        // Resuming from pause goes straight to Playing, with no second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        Intent paused = broadcasts(AudioService.BROADCAST_STATE_CHANGED).get(2);
        // Index 2 is the Paused broadcast, which carries the current item.
        assertEquals(playlist.getItem(0), paused.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM));
        assertFalse(service.hasTrack());
        // Stop drops the track, and the position then reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In order 2, 0, 1, starting at index 2, next gives 0 (Boarding Call), next gives 1, and
        // previous returns to 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        send(service.getPlayAction(), 2);

        send(service.getNextAction(), -1);
        assertEquals("Boarding Call", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals("Departure Chime", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Boarding Call", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneReplaysTheCompletedTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // 3100 ms passes the 3000 ms end; repeat-one restarts index 2, adding a second Preparing
        // and Playing pair.
        wait(3100);

        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrackInShuffleOrder() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 0 is last in the order 1, 2, 0, so completing it wraps to the first in the order,
        // index 1, Departure Chime.
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        send(service.getPlayAction(), 0);
        wait(3100);

        assertTrue(service.isPlaying());
        assertEquals("Departure Chime", service.getNowPlayingText());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        send(service.getPlayAction(), 1);
        // Index 1 completes and 2 starts; completing 2, the last, stops playback with the index
        // left at 2.
        wait(3100);
        assertEquals("Runway Hum", service.getNowPlayingText());
        wait(3100);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, playlist.getCurrentIndex());
        List<String> states = states();
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void seekingMovesThePlayerAndBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // Called directly; the idle below delivers the seek and its position broadcast.
        service.seekTo(2000);
        wait(0);

        assertEquals(2000, service.getPosition());
        List<Intent> moved = broadcasts(AudioService.BROADCAST_POSITION_CHANGED);
        assertEquals(2000, moved.get(0).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    @Test
    public void anUntitledUrlTrackIsNamedByItsUri() {
        String uri = "http://example.com/gate.mp3";
        // With an empty title, the uri stands in as the now-playing text and in its broadcast.
        playlist.items.add(new AudioItem(uri, "", "", AudioItem.Type.URL));
        send(service.getPlayAction(), 3);

        assertEquals(uri, service.getNowPlayingText());
        assertEquals(uri, service.getCurrentItem().uri);
        Intent text = broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).get(0);
        assertEquals(uri, text.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
    }

    @Test
    public void anUnplayableTrackStopsAndBroadcastsAnError() {
        String uri = "http://example.com/broken.mp3";
        // The fake player throws IOException when given this uri, so the track never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException());
        playlist.items.add(new AudioItem(uri, "Broken", "", AudioItem.Type.URL));
        send(service.getPlayAction(), 3);

        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        Intent error = broadcasts(AudioService.BROADCAST_ERROR).get(0);
        // The message is Cannot play followed by the item's title.
        assertEquals("Cannot play Broken", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertFalse(service.hasTrack());
    }

    @Test
    public void aPlayerErrorMidTrackStopsAndBroadcastsAnError() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // The error is scheduled 1000 ms in, and the 1100 ms wait crosses it.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        send(service.getPlayAction(), 0);
        wait(1100);

        // A mid-track error stops playback right after Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        Intent error = broadcasts(AudioService.BROADCAST_ERROR).get(0);
        assertEquals("Cannot play Boarding Call", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
