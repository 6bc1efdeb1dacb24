/*
 * Drives the playlist manager service and the Playlist model from outside. manager() sends an
 * action intent, and Host.idle runs the queued start on the main looper and waits for workers.
 * Each test then reads the last broadcast, the manager's static current playlist or the saved JSON
 * file. Host.setUp runs before every test, so the single service instance, the record of started
 * intents and the asset tags start fresh. The Playlist tests build lists directly with playlist()
 * and check how the index moves under each repeat and shuffle mode.
 */
package com.jaldevio.airport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's action and broadcast names: actions are MANAGER + "action." + name
     * and broadcasts MANAGER + "broadcast." + name, as manager() and the assertions build them.
     */
    private static final String MANAGER = "com.jaldevio.airport.Audio196804.PlaylistManager.";
    /**
     * Internal-storage file that SAVE writes and LOAD reads; two tests rewrite it in place through
     * getFileStreamPath.
     */
    private static final String FILE = "Audio196804_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * The most recent broadcast from the app; it throws IndexOutOfBoundsException if nothing was
     * sent yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Every call passes the same four track resource arrays, and EXPAND fills a playlist from
     * them; EXPAND is sent with an empty filename.
     */
    private void manager(String action, String filename) {
        app.startService(new Intent(MANAGER + "action." + action, null, app, Audio196804_PlaylistManager.class)
                .putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.jaldevio.airport.PlaylistManager.extra.FILES_RES_ID", R.array.Audio196804_track_files)
                .putExtra("com.jaldevio.airport.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio196804_track_titles)
                .putExtra("com.jaldevio.airport.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio196804_track_descriptions)
                .putExtra("com.jaldevio.airport.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio196804_track_types));
        // Without this the start would only be queued on the main looper, and the broadcast the
        // caller reads next would not exist yet.
        Host.idle();
    }

    /**
     * Every track uses "a.ogg" as file, title and description, and no track types are given, so
     * the items differ only by position; the id is always "list", which matches() compares.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        String[] names = new String[size];
        Arrays.fill(names, "a.ogg");
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        builder.repeatMode = repeat;
        return builder.setTracks(names, names, names, new String[0]).build();
    }

    @Test
    public void rowsShowTheTracksAndTakeTapsAndLongPresses() {
        Audio196804 screen = Robolectric.buildActivity(Audio196804.class).setup().get();
        Host.idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Child 1 is the second laid-out row; after the queued work runs, its current-track marker
        // must be visible, and the long-pressed row's menu carries that row's title as header.
        list.getChildAt(1).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(2).createContextMenu(menu);
        assertEquals("Runway Hum", menu.getHeaderTitle());
        assertEquals(2, menu.getItem(0).getItemId());
    }

    @Test
    public void managerSavesLoadsAndExpands() {
        // With no current playlist, EXPAND answers ERROR_EXPANDING, and LOAD before any save
        // answers NOT_FOUND.
        Audio196804_PlaylistManager.setCurrentPlaylist(null);
        manager("EXPAND", "");
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS"));
        manager("LOAD", FILE);
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS"));

        // An empty list expanded from the three-entry resource arrays that manager() passes ends
        // up with 3 items.
        Audio196804_PlaylistManager.setCurrentPlaylist(playlist(0, Playlist.RepeatMode.OFF));
        manager("EXPAND", "");
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
        assertEquals(3, Audio196804_PlaylistManager.getCurrentPlaylist().size());
        manager("SAVE", FILE);
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        // Clearing the current playlist shows that the loaded one comes from the file, not from
        // memory.
        Audio196804_PlaylistManager.setCurrentPlaylist(null);
        manager("LOAD", FILE);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals("Departure Chime", Audio196804_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        File saved = app.getFileStreamPath(FILE);
        // Sets the first savedAt number to 1 and keeps the rest of the JSON intact, which is
        // enough for the next LOAD to answer STALE; readAll and writeAll both use the default
        // charset, so the text round-trips.
        writeAll(saved, new String(readAll(saved)).replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1"));
        manager("LOAD", FILE);
        assertEquals("STALE", lastBroadcast().getStringExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void screenLoadsItsSavedPlaylistOrExpandsAStaleOne() {
        Audio196804_PlaylistManager.setCurrentPlaylist(playlist(0, Playlist.RepeatMode.OFF));
        manager("EXPAND", "");
        manager("SAVE", FILE);
        Audio196804 screen = Robolectric.buildActivity(Audio196804.class).setup().get();
        Host.idle();
        // Starts 0 and 1 are the test's own EXPAND and SAVE, so index 2 is the first start the new
        // screen made.
        assertEquals(MANAGER + "action.LOAD", Host.started.get(2).getAction());
        assertTrue(Host.broadcast(MANAGER + "broadcast.PLAYLIST_LOADED"));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        File saved = app.getFileStreamPath(FILE);
        writeAll(saved, new String(readAll(saved)).replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1"));
        screen = Robolectric.buildActivity(Audio196804.class).setup().get();
        Host.idle();
        // With a stale file, the screen's second-to-last start must be an EXPAND; the last start
        // is not checked.
        assertEquals(MANAGER + "action.EXPAND", Host.started.get(Host.started.size() - 2).getAction());
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio196804_PlaylistManager manager = Host.service(Audio196804_PlaylistManager.class);
        // CANCEL goes straight to the one instance that Host.service keeps, the same one manager()
        // reaches, so it is in place before the EXPAND starts.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        Audio196804_PlaylistManager.setCurrentPlaylist(playlist(0, Playlist.RepeatMode.OFF));
        manager("EXPAND", "");
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtTheEnds() {
        // OFF at the last of three tracks: advance fails and the index stays at 2; at the first
        // track, previous fails.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // ONE_TRACK repeats on COMPLETED, returning true with the index still 1, but a MANUAL
        // advance moves on to 2.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: index 2 advances to 0, and 0 goes back to 2.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceCause.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsFollowedAndMatchingIsById() {
        Playlist list = playlist(4, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // For order 2,0,3,1, track 0 sits second, so the next is 3; track 1 is last, so under OFF
        // advance fails, and previous from 1 gives 3, the entry before it.
        list.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        list.setCurrentIndex(0);
        list.advance(Playlist.AdvanceCause.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(1);
        assertFalse(list.advance(Playlist.AdvanceCause.MANUAL));
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        // shuffle() may pick any order, so only the set of indices is checked: sorted, it must be
        // 0 to 3.
        list.shuffle();
        assertEquals(Arrays.asList(0, 1, 2, 3), list.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));

        // matches() ignores size and repeat mode: a one-track list with the same id matches, while
        // a four-track one with id "other" does not; getItem past the end gives null.
        assertTrue(list.matches(playlist(1, Playlist.RepeatMode.ALL_TRACKS)));
        Playlist other = playlist(4, Playlist.RepeatMode.OFF);
        other.id = "other";
        assertFalse(list.matches(other));
        assertNull(list.getItem(4));
    }

    /**
     * Turns an IOException into an AssertionError, so a file problem fails the test instead of
     * needing a throws clause.
     */
    private static byte[] readAll(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void writeAll(File file, String text) {
        try {
            java.nio.file.Files.write(file.toPath(), text.getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
