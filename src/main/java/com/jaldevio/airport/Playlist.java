/*
 * Holds a playlist's tracks and its current track, and maps play positions to list indices through
 * an optional shuffle order. currentIndex is always a list index or -1. advance and previous turn
 * it into a play position with positionOf, step that position, and turn it back into an index with
 * trackAt. Builder makes a playlist from a screen's track arrays, and Expander does the same but
 * can be cancelled. Storage saves a playlist as JSON and loads it back, and the Storage
 * constructor then copies the loaded result. One random generator serves the shuffles of all
 * playlists.
 */
package com.jaldevio.airport;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and the shuffle and repeat modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user step and COMPLETED a track ending; only COMPLETED lets ONE_TRACK hold the
     * same track, so a manual advance with ONE_TRACK moves on as OFF would.
     */
    public enum AdvanceCause { MANUAL, COMPLETED }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * Shared by every playlist's shuffle; reset replaces it, and orders already made keep their
     * sequence.
     */
    private static Random random = new Random();

    String id;
    String name;
    String ownerClassName;
    String sourceKey;
    String folder;
    String artist;
    String artworkUrl;
    String album;
    String genre;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    UpdateMode loadMode = UpdateMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Stays FALSE unless the playlist was built by Expander.
     */
    Boolean expandable = Boolean.FALSE;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffle runs or a saved order is loaded. Entries are list indices in play order,
     * so [2, 0, 1] plays the third track first.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that a finished load read.
     */
    Playlist(Storage loader, Context context, byte unused) {
        // Throws NullPointerException unless a load has set loader.playlist. The item and shuffle
        // lists are shared with it, not copied, and artist, album, genre, artworkUrl and loadMode
        // keep their defaults.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        ownerClassName = p.ownerClassName;
        sourceKey = p.sourceKey;
        folder = p.folder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandable = p.expandable;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * Starts a new random sequence for later shuffles.
     */
    static void reset() {
        random = new Random();
    }

    /**
     * Whether the screen has saved its playlist: the file named after its class, as it saves it.
     */
    static boolean hasSavedPlaylist(Context context) {
        // Only checks that the file exists; its content may still fail to load. A screen class
        // named Foo checks Foo_playlist.json among the app's files.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        // A null item list counts as empty, so every index check fails then.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        // Gives an empty string, never null, for a bad index or a track without a uri.
        return item != null && item.uri != null ? item.uri : "";
    }

    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUri();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other invalid index is ignored and the current track stays as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, perhaps in another state: the same id.
     */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < size(); n++) {
            order.add(n);
        }
        // Builds 0..size-1 and permutes it with the shared generator. If the item count changes
        // later, trackAt ignores this order until shuffle runs again.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The order in which tracks play: the shuffle order while shuffling, else the list's. */
    private int trackAt(int position) {
        // An order whose length differs from the item list, for example after tracks are added, is
        // ignored and play goes in list order.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
        return shuffled ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        // Linear search in play order. With order [2, 0, 1], index 0 is at position 1; an index
        // that is not in the order gives -1.
        for (int position = 0; position < size(); position++) {
            if (trackAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A completed track plays again with ONE_TRACK; after the last track
     * ALL_TRACKS goes back to the first, the other modes stay and return false.
     */
    public boolean advance(AdvanceCause cause) {
        if (size() == 0) {
            return false;
        }
        // With no current track, the first track in play order starts, whatever the cause.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [2, 0, 1] and current index 0, position is 1 + 1 = 2, so index 1 plays next.
        // If positionOf gives -1, position 0 restarts at the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position < size()) {
            currentIndex = trackAt(position);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        // Past the end with OFF, or with ONE_TRACK on a manual advance, currentIndex stays on the
        // last track.
        return false;
    }

    /**
     * Moves to the track before; from the first, ALL_TRACKS goes to the last, the other modes stay.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With no current track, position 1 makes the step land on trackAt(0), the first track in
        // play order. An index missing from the order gives -1 and falls through to the wrap case.
        int position = currentIndex == -1 ? 1 : positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With 3 tracks this moves to trackAt(2), the last track in play order.
            currentIndex = trackAt(size() - 1);
            return true;
        }
        return false;
    }

    /**
     * files sets the count, and all four arrays must be non-null. When titles or descriptions are
     * shorter, the missing entries are empty strings; when types is shorter, they come from a null
     * type word. Extra entries in a longer array are ignored.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        for (int n = 0; n < files.length; n++) {
            list.add(new AudioItem(files[n], n < titles.length ? titles[n] : "",
                    n < descriptions.length ? descriptions[n] : "",
                    AudioItem.Type.fromWord(n < types.length ? types[n] : null)));
        }
        return list;
    }

    /**
     * Makes a screen's playlist from its settings and its track arrays.
     */
    public static class Builder {
        /**
         * Only the name is kept, as the playlist's sourceKey.
         */
        public enum Source { RESOURCES, SAVED_FILE }

        String id;
        Source source = Source.RESOURCES;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.sourceKey = source.name();
            playlist.loadMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each build gets its own list, so changes to one playlist's items do not reach the
            // builder or other builds; the AudioItem objects are shared.
            playlist.items = new ArrayList<>(tracks);
            // A shuffle order is made at build time only for SHUFFLE; other playlists start
            // without one.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to a file, or reads one back, as JSON with the time it was saved.
     */
    public static class Storage {
        public enum State { READY, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread is seen by load's read loop.
         */
        volatile State state = State.READY;
        /**
         * The savedAt time read by load, in milliseconds since the epoch; write does not set it.
         */
        long timestamp;
        Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes one UTF-8 JSON object; playlist, its items and its modes must be non-null.
         * JSONObject.put drops keys whose value is null, so a null id loads back as null and a
         * null title as "".
         */
        public void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("sourceKey", playlist.sourceKey);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saved as a list index; load checks it against the loaded items.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", tracks);
                if (playlist.shuffleOrder != null) {
                    // Without a shuffle order the key is left out, and the order loads back as
                    // null.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, with the cause kept.
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file from the app's files; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // RUNNING is set first. If the file cannot be opened or read, the IOException escapes
            // and the state stays RUNNING, not FAILED.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // After each read the cancel flag is checked, and a cancelled load stops before
                // writing the chunk.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load leaves playlist and timestamp unchanged and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8 to match write.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // savedAt, shuffleMode, repeatMode, items and each track's uri and type are
                // required. Any of them missing, or a mode or type name that is not known, fails
                // the whole load.
                timestamp = json.getLong("savedAt");
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.sourceKey = json.optString("sourceKey", null);
                p.folder = json.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int n = 0; n < tracks.length(); n++) {
                    JSONObject t = tracks.getJSONObject(n);
                    // A missing title, description, artist, album or year reads as an empty
                    // string.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    // The saved order is taken as it is; if its length differs from the item
                    // count, trackAt ignores it.
                    for (int n = 0; n < order.length(); n++) {
                        p.shuffleOrder.add(order.getInt(n));
                    }
                }
                // Applied after the items are filled so that setCurrentIndex can check it. A
                // missing or out-of-range value leaves -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // Published only after all parsing succeeds, so a failed load leaves the previous
                // playlist in place.
                playlist = p;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // FAILED is set only for bad content; I/O errors leave RUNNING.
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from its four track arrays; can be cancelled from another thread.
     */
    public static class Expander {
        public enum State { READY, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by addTracks and build.
         */
        volatile State state = State.READY;
        final String id;
        final String name;
        String artist;
        String artworkUrl;
        String album;
        String genre;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends in call order and sets RUNNING each time; after cancel the call does nothing.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
                tracks.addAll(makeItems(files, titles, descriptions, types));
            }
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.expandable = Boolean.TRUE;
            // Copied, so tracks added later do not reach this playlist.
            playlist.items = new ArrayList<>(tracks);
            // A later cancel still overwrites FINISHED.
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
