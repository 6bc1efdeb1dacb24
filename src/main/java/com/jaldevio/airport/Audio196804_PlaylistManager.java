/*
 * Background service that loads, expands and saves a single shared playlist, handling queued
 * intents on a worker thread and reporting results as broadcasts. LOAD reads a saved playlist from
 * private storage and rejects it when it is older than a maximum age. EXPAND builds a fuller
 * playlist from the current one plus four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Results live in a static field read through
 * getCurrentPlaylist, and every status change is also stored in shared preferences for getStatus.
 * CANCEL is handled on the main thread in onStartCommand by flagging the loader or expander in
 * flight.
 */
package com.jaldevio.airport;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196804_PlaylistManager extends IntentService {
    public Audio196804_PlaylistManager() {
        super("Audio196804_PlaylistManager");
    }

    /**
     * Returns the stored playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed. A new Storage replaces the loader field so that onDestroy and CANCEL can reach
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.Storage();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load returns null without setting a status here; the
                // caller checks for cancellation afterward.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.Storage.State.FAILED) {
                    // A negative age means the stored timestamp is in the future, which also
                    // counts as stale. Example: with a one-day maximum of 86400000, a file saved
                    // two days earlier has age 172800000 and is marked STALE.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age means the saved playlist never goes stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.loader, this, (byte) 0);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome and is reported as NOT_FOUND without a
                // stack trace.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and goes straight to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new Storage replaces the loader field, so onDestroy sees its state; onDestroy
            // leaves it alone while the status is SAVING.
            this.loader = new Playlist.Storage(playlist);
            try {
                Playlist.Storage storage = this.loader;
                if (storage != null) {
                    storage.state = Playlist.Storage.State.RUNNING;
                    DataOutputStream stream = null;

                    try {
                        // Private mode replaces any existing file of that name.
                        stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        storage.write(stream);
                        storage.state = Playlist.Storage.State.FINISHED;
                    } catch (IOException e) {
                        storage.state = Playlist.Storage.State.FAILED;
                        // Rethrowing sends control to the outer catch, so a failed write reports
                        // ERROR_SAVING instead of SAVED.
                        throw e;
                    } finally {
                        // The nested finally closes the stream even when flushing throws; any such
                        // exception also reaches the outer catch.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    // This is reached only after a successful write and flush, and the broadcast
                    // carries the filename.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                }
                // Returning here skips the error path, which only an IOException falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The STATUS extra is the current status name, so callers set the status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * The status is kept in the field for this instance and in shared preferences for getStatus.
     * commit writes synchronously, so a read after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.jaldevio.airport.Audio196804.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.jaldevio.airport.Audio196804.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled unless the status is SAVING, so a save in
        // progress keeps its state. A running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.Storage.State.READY || this.loader.state == Playlist.Storage.State.RUNNING)) {
            this.loader.state = Playlist.Storage.State.CANCELLED;
        }

        if (this.expander != null && (this.expander.state == Playlist.Expander.State.READY || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldevio.airport.Audio196804.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Storage.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.jaldevio.airport.Audio196804.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so getStatus reports progress from the
                // start.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME");
                // The default maximum age, 86400000 ms, is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.jaldevio.airport.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation found after loading replaces whatever status loadPlaylist set with
                // CANCELLED_LOADING. Because && binds tighter than ||, each object is tested for
                // null before it is asked whether it was cancelled.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // A null result means NOT_FOUND, STALE or ERROR_LOADING, or a failed load that
                // leaves LOADING. The broadcast carries that status so receivers can tell which.
                if (loaded == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(loadedIntent);
                    return;
                }
            } else {
                if ("com.jaldevio.airport.Audio196804.PlaylistManager.action.EXPAND".equals(action)) {
                    // Expanding needs a current playlist; without one, control drops to
                    // ERROR_EXPANDING further down with no ids.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist current = currentPlaylist;
                    if (current != null) {
                        String playlistId = current.id;
                        int filesResId = intent.getIntExtra("com.jaldevio.airport.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.jaldevio.airport.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.jaldevio.airport.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.jaldevio.airport.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME");
                        // Saving afterward needs the flag and a filename that is not empty. A null
                        // filename passes this check, but savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jaldevio.airport.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist expanded;
                        // A CANCEL that arrived earlier stops the request before any work is done.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, current.id);
                            return;
                        } else {
                            if (current != null) {
                                Resources resources = this.getResources();
                                if (resources != null) {
                                    this.expander = new Playlist.Expander(current.id, current.name);
                                    if (this.expander != null) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        // The expander copies artist, artwork, album and genre
                                        // from the current playlist, then adds tracks from the
                                        // four parallel arrays and builds the result.
                                        Playlist.Expander playlistExpander = this.expander;
                                        playlistExpander.artist = current.artist;
                                        playlistExpander.artworkUrl = current.artworkUrl;
                                        playlistExpander.album = current.album;
                                        playlistExpander.genre = current.genre;
                                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                    } else {
                                        expanded = null;
                                    }
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }

                        }

                        // A cancellation during the build, from CANCEL or onDestroy, is reported
                        // instead of any result.
                        if (this.expander != null && this.expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }

                        if (expanded == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }

                        // EXPANDED is stored before the optional save, so a failed save then
                        // replaces it with ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.jaldevio.airport.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }

                        return;
                    }

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                if ("com.jaldevio.airport.Audio196804.PlaylistManager.action.SAVE".equals(action)) {
                    // SAVING is set here and set again inside savePlaylist when its inputs are
                    // valid.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(currentPlaylist, intent.getStringExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME"));
                    return;
                }

                // Cancellation is handled in onStartCommand
                if ("com.jaldevio.airport.Audio196804.PlaylistManager.action.CANCEL".equals(action)) {
                    return;
                }
            }

        }
    }

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
}
