/*
 * Keeps a map of audio items keyed by URI inside an Android service, passing the store interface
 * calls through to that map and turning requests into work for three helper services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader
 * reads it back. Results come back as broadcasts, which three inner receivers handle by updating
 * the map and re-broadcasting under this service's own action names. Saving and loading share
 * state: a load asked for during a save is parked in pendingLoadFileName and started when that
 * save ends. cacheFileName records the last loaded file, and onDestroy saves the map back to it
 * before dropping the map. Every status change in the map is sent out both as a broadcast and to
 * one optional listener.
 */
package com.jaldevio.airport;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

/**
 *  AudioCacheService manages the cache and provides access to it for all activities.
 */

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Turns FileDownloader results into cache updates and re-broadcasts them. Broadcasts with an
     * empty URI, or for a URI the cache does not contain, are ignored, so downloads for other
     * items leave the cache untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item DOWNLOADING, then forwards the source URI and target path
                    // under ACTION_FILE_DOWNLOADING.
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                    Intent local = new Intent();
                    local.setAction(AudioCacheService.ACTION_FILE_DOWNLOADING);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FROM_URI, fileUri);
                    local.putExtra(EXTRA_TO_PATH, filePath);
                    sendBroadcast(local);
                }
            }

            if ("com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status, so code handling the
                    // DOWNLOADED status change already finds isCached true for this URI.
                    cache.setDownloaded(fileUri, true);
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay was sent to the downloader by download() and comes back here. It is
                    // forwarded so that a receiver of ACTION_FILE_DOWNLOADED knows whether to play
                    // the file; it defaults to false.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent local = new Intent();
                    local.setAction(AudioCacheService.ACTION_FILE_DOWNLOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FROM_URI, fileUri);
                    local.putExtra(EXTRA_TO_PATH, filePath);
                    local.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(local);
                }
            }
            else if ("com.jaldevio.airport.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    // A cancelled download only changes the status. This receiver sends no
                    // broadcast of its own for it, beyond what the status change itself produces.
                    cache.setStatus(fileUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.jaldevio.airport.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    cache.setStatus(fileUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is passed on with the item's URI in
                    // EXTRA_FILE. Without one, broadcastError sends the generic error with an
                    // empty EXTRA_FILE.
                    if (null != errorMessage && errorMessage.length() > 0) {
                        Intent local = new Intent();
                        local.setAction(ACTION_GENERIC_ERROR);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        local.putExtra(EXTRA_FILE, fileUri);
                        sendBroadcast(local);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Ends a save started by saveCache. Each outcome is acted on only when its filename equals
     * savingFileName, so a broadcast for an earlier save that a later saveCache call replaced is
     * ignored. Every handled outcome clears the saving state and then starts any load that was
     * deferred while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jaldevio.airport.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: saveCache("a.dat") sets savingFileName to "a.dat". A SAVED broadcast
                // for "b.dat" then changes nothing, while one for "a.dat" broadcasts
                // ACTION_CACHE_SAVED and ends the save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify listeners
                    Intent local = new Intent();
                    local.setAction(AudioCacheService.ACTION_CACHE_SAVED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(local);
                    // We are not saving anymore
                    saving = false;
                    savingFileName = "";
                    // Do we need to load something?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // saving was cleared just above. If it were still true, loadCache would
                        // only store the name in pendingLoadFileName again and return without
                        // starting the load.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.jaldevio.airport.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify listeners
                    broadcastCancelled(fileName);
                    // We are not saving anymore
                    saving = false;
                    savingFileName = "";
                    // Do we need to load something?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.jaldevio.airport.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify listeners
                    broadcastError();
                    // We are not saving anymore
                    saving = false;
                    savingFileName = "";
                    // Do we need to load something?
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * True from saveCache until a matching saver broadcast arrives or onDestroy runs. While it is
     * true, loadCache defers loads.
     */
    private boolean saving;
    /**
     * Name of the save in progress, or "". saveCache refuses to start a second save under the same
     * name while this holds it.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A load deferred because a save was running; "" means none. Only the most recent deferred
     * name is kept.
     */
    String pendingLoadFileName = "";
    /**
     * Set only when a load completes. onDestroy saves the cache back under this name, and while it
     * is "" that save does nothing.
     */
    String cacheFileName = "";

    /**
     * Ends a load started by loadCache. A LOADED broadcast whose filename matches loadingFileName
     * replaces the whole cache with the map carried in the intent, records that filename as
     * cacheFileName and broadcasts ACTION_CACHE_LOADED. Cancel and error outcomes only notify
     * listeners and clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jaldevio.airport.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Set the new filename
                    cacheFileName = fileName;
                    // Set the cache content
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // If this the cache file we need to load, then clear the pending filename
                    if (fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // Register ourself as listener to status changes (required after we loaded cache)
                    cache.setListener(new StatusListener() {
                        // This forwarder does the same as the one set in onCreate. The replaced
                        // map no longer gets updates, so without it status broadcasts and the
                        // external listener would stop after a load.
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if (null != listener)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    // Notify listeners
                    Intent local = new Intent();
                    // Sent only after the new map and its listener are in place, so receivers that
                    // query the service see the loaded content.
                    local.setAction(AudioCacheService.ACTION_CACHE_LOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(local);
                    // We are not loading anymore
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.jaldevio.airport.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Notify listeners
                    broadcastCancelled(fileName);
                    // We are not loading anymore
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.jaldevio.airport.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Notify listeners
                    broadcastError();
                    // We are not loading anymore
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Set by loadCache and cleared by any matching loader outcome or by onDestroy. loadingFileName
     * blocks a second load of the same file while the first is running.
     */
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map, is replaced wholesale by each completed load and is set to null in
     * onDestroy. For that reason every passing-through method below checks for null first.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * The single external listener. The inner cache's listener slot holds the service's own
     * forwarder, which calls this one after broadcasting.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * After onDestroy the cache is null, and getItem returns CacheItem.empty() rather than null,
     * as the annotation requires.
     */
    @Override
    public @NonNull
    final CacheItem getItem(@NonNull String uri) {
        if (null != cache)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public final @NonNull String getCacheDirPath() {
        if (null != cache)
            return cache.getCacheDirPath();
        else
            return "";
    }

    /**
     * Stored on the service and not passed to the inner cache. That keeps the broadcasting
     * forwarder in place, and it also survives a load replacing the cache.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Like the setters below, this does nothing once the cache is null.
     */
    @Override
    public final void setProgress(@NonNull String uri, int progress) {
        if (null != cache)
            cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(@NonNull String uri, int progress, @NonNull CacheItem.Status status) {
        if (null != cache)
            cache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(@NonNull String uri, @NonNull CacheItem.Status status) {
        if (null != cache)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setFile(@NonNull String uri, @NonNull String file) {
        if (null != cache)
            cache.setFile(uri, file);
    }

    @Override
    public final void setDownloaded(@NonNull String uri, boolean downloaded) {
        if (null != cache)
            cache.setDownloaded(uri, downloaded);
    }

    /**
     * ACTION_DOWNLOAD, ACTION_DELETE, ACTION_SAVE_CACHE, ACTION_LOAD_CACHE, ACTION_START and
     * ACTION_SET_ITEM are the commands onStartCommand accepts. The other ACTION_ constants name
     * broadcasts this service sends.
     */
    public static final String ACTION_DOWNLOAD = "com.jaldevio.airport.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.jaldevio.airport.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.jaldevio.airport.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.jaldevio.airport.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_STATUS_CHANGED = "com.jaldevio.airport.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_FILE_DOWNLOADED = "com.jaldevio.airport.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_FILE_DOWNLOADING = "com.jaldevio.airport.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_FILE_ALREADY_IN_CACHE = "com.jaldevio.airport.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_FILE_DOWNLOAD_CANCELLED = "com.jaldevio.airport.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_CACHE_SAVED = "com.jaldevio.airport.AudioCache.broadcast.SAVED";
    public static final String ACTION_CACHE_LOADED = "com.jaldevio.airport.AudioCache.broadcast.LOADED";
    public static final String ACTION_GENERIC_ERROR = "com.jaldevio.airport.AudioCache.broadcast.ERROR";
    public static final String ACTION_FILE_DELETED = "com.jaldevio.airport.AudioCache.broadcast.DELETED";
    public static final String ACTION_START = "com.jaldevio.airport.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.jaldevio.airport.AudioCache.action.SET_ITEM";

    /**
     * Extra keys used both in commands to this service and in the broadcasts it sends or receives.
     */
    public static final String EXTRA_FROM_URI = "com.jaldevio.airport.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.jaldevio.airport.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.jaldevio.airport.extra.STATUS";
    public static final String EXTRA_AUTOPLAY = "com.jaldevio.airport.extra.AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE = "com.jaldevio.airport.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.jaldevio.airport.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.jaldevio.airport.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.jaldevio.airport.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.jaldevio.airport.extra.OVERWRITE";

    /**
     *  Downloads an audio file from "fromUri" into a file whose path is generated by the cache.
     *  @param fromUri The audio file's URI.
     *  @param overwrite If true, force downloading. If false, only download if file not already in cache.
     *  @param autoplay If true, play file after it's been downloaded (and only after it's been downloaded).
     *  @return true if success, false if error (e.g. invalid input)
     */
    public final boolean download(@NonNull String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false when there is no cache, when the URI is empty, or when the network is
        // unavailable. In those cases nothing is queued and nothing is broadcast.
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            // With overwrite true the cache check is skipped entirely. Example: overwrite=true on
            // an item already downloaded goes straight to a new download.
            boolean isCached = !overwrite && cache.isCached(fromUri);
            if (isCached) {
                String toPath = cache.getFilePath(fromUri);
                File destination = new File(toPath);
                // An entry marked cached whose file is gone from disk falls through to a fresh
                // download instead of reporting ALREADY_IN_CACHE.
                if (destination.exists()) {
                    // A cached file is reported at once with its path and the autoplay flag, so
                    // the caller can play it without waiting for a download.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent local = new Intent();
                    local.setAction(ACTION_FILE_ALREADY_IN_CACHE);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FROM_URI, fromUri);
                    local.putExtra(EXTRA_TO_PATH, toPath);
                    local.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(local);
                    return true;
                }
            }
            // File is not in cache, or we've been asked to overwrite it
            if (NetworkUtils.isAvailable()) {
                // QUEUED is set before the downloader is started, so the status change reaches
                // listeners before any DOWNLOADING broadcast can.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getCacheDirPath());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                String toPath = cache.generatePath(fromUri);
                // The generated path is stored on the item first. The intent then reads it back
                // with getFilePath, and that stored path is where the downloaded file is later
                // looked for.
                cache.setFile(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                // Asks the downloader for audio and lists text/html as a type to reject, for
                // example an HTML page served in place of the file.
                intent.putExtra("com.jaldevio.airport.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The downloader always receives false here. Whether to download at all was
                // already decided by the cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.jaldevio.airport.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
            // With no network the item's status stays as it was.
            return false;
        }

        return false;
    }

    /**
     *  A generic error occurred (but we don't know exactly what).
     */
    final void broadcastError() {
        // Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, unlike the detailed error sent
        // from the downloader receiver.
        Intent local = new Intent();
        local.setAction(ACTION_GENERIC_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_FILE, "");
        sendBroadcast(local);
    }

    /**
     * Used by both status forwarders. The status travels as the enum constant's name string, and
     * the item URI travels in EXTRA_FILE.
     */
    final void broadcastStatus(@NonNull String uri, @NonNull CacheItem.Status status) {
        Intent local = new Intent();
        local.setAction(ACTION_STATUS_CHANGED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        local.putExtra(EXTRA_FILE, uri);
        sendBroadcast(local);
    }

    /**
     *  Whether the cache contains the specified URI.
     *  @param uri The URI uniquely identifying the item.
     *  @return true if the cache contains the item, false if not.
     */
    @Override
    public final boolean contains(@NonNull String uri) {
        // With no cache, contains and isCached both return false.
        return null != cache && cache.contains(uri);
    }

    /**
     *  Whether the specified URI is present in the cache and marked as downloaded.
     *  @param uri The URI uniquely identifying the item.
     *  @return true if the item is present in the cache and marked as downloaded, false otherwise.
     */
    @Override
    public final boolean isCached(@NonNull String uri) {
        return null != cache && cache.isCached(uri);
    }

    /**
     *  Get the status for the specified URI.
     *  @param uri The URI to check.
     *  @return The status for the item identified by the URI.
     */
    @Override
    public final @NonNull CacheItem.Status getStatus(@NonNull String uri) {
        // NONE is returned once the cache has been dropped in onDestroy.
        if (null != cache)
            return cache.getStatus(uri);
        else
            return CacheItem.Status.NONE;
    }

    /**
     *  Get the path to the file for a specified URI.
     *  @param uri The URI to get the path for.
     *  @return The file path for the item identified by the URI, or an empty string.
     */
    @Override
    public final @NonNull String getFilePath(@NonNull String uri) {
        if (null != cache)
            return cache.getFilePath(uri);
        else
            return "";
    }

    /**
     *  Get the name of the file for a specified URI.
     *  @param uri The URI to get the file name for.
     *  @return The file name for the item identified by the URI, or an empty string.
     */
    @Override
    public final @NonNull String getFileName(@NonNull String uri) {
        if (null != cache)
            return cache.getFileName(uri);
        else
            return "";
    }

    @Override
    public final @NonNull String generatePath(@NonNull String uri) {
        if (null != cache)
            return cache.generatePath(uri);
        else
            return "";
    }

    /**
     *  Save the cache to a file.
     *  @param fileName The filename to save to.
     */
    final void saveCache(@NonNull String fileName) {
        // Skips an empty name, a missing cache, or the name of the save already in flight. A
        // different name while saving replaces savingFileName. Example: saveCache("a") then
        // saveCache("b") leaves "b" tracked, so the SAVED broadcast for "a" is ignored.
        if (fileName != null && fileName.length() > 0 && null != cache && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast to AudioCacheMap lets the cache travel to the saver as a Parcelable extra.
            // Only the current map type can be saved this way.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     *  Load the cache from a file.
     *  @param fileName The filename to load from.
     */
    final void loadCache(@NonNull String fileName) {
        // Repeating a request for the file already loading does nothing. A different file replaces
        // loadingFileName, so the earlier load's broadcasts are then ignored.
        if (fileName != null && fileName.length() > 0 && null != cache && !fileName.equals(loadingFileName)) {
            // A load asked for during a save waits in pendingLoadFileName until the save ends.
            if (saving) {
                // Only the latest deferred name survives. Example: loadCache("x") then
                // loadCache("y") during one save loads only "y" when the save ends.
                pendingLoadFileName = fileName;
                return;
            }
            // Only the filename is sent; the loader returns the map in its LOADED broadcast, and
            // that map becomes the cache.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            // If we're loading the cache from the file we need to load, then clear the pending filename.
            startService(intent);
            // Clears the pending name when the load starting now is the deferred one, so the saver
            // receiver will not start it a second time.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Used for cancelled saves and loads. The filename goes in EXTRA_FILENAME rather than
     * EXTRA_FROM_URI.
     */
    final void broadcastCancelled(@NonNull String fileName) {
        Intent local = new Intent();
        local.setAction(ACTION_FILE_DOWNLOAD_CANCELLED);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(local);
    }

    /**
     *  Delete a cached file. The file is deleted from the filesystem and the item is marked as not downloaded.
     *
     *  @param uri The URI to delete.
     *  @return false if the input is invalid or the item isn't cached, true otherwise.
     */
    public final boolean delete(@NonNull final String uri) {

        // Returns false for a null or empty URI, no cache, or an item not marked cached.
        if (null == cache || null == uri || uri.length() == 0 || !cache.isCached(uri))
            return false;

        // An item marked cached but with no stored path counts as deleted, and returns true
        // without any change.
        String filePath = cache.getFilePath(uri);
        if (null == filePath || filePath.length() == 0)
            return true;

        // Return true immediately if it doesn't exist.
        File destination = new File(filePath);
        // When the file is already gone, the item is marked not downloaded and READY
        // synchronously. In this case no ACTION_FILE_DELETED broadcast is sent.
        if (!destination.exists()) {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.Status.READY);
            return true;
        }

        // A final copy of the path, so the callback can put it in its broadcasts.
        final String toPath = filePath;
        // Runs when the delete task finishes. On success the item becomes not downloaded and
        // READY, and ACTION_FILE_DELETED is sent. On failure the item is left unchanged and a
        // generic error carries a localized message naming the path.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean succeeded) {
                if (succeeded) {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent local = new Intent();
                    local.setAction(ACTION_FILE_DELETED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FROM_URI, uri);
                    local.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(local);
                }
                else {
                    String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                    Intent local = new Intent();
                    local.setAction(ACTION_GENERIC_ERROR);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    local.putExtra(EXTRA_FILE, uri);
                    sendBroadcast(local);
                }
            }
        });
        // The return value only means the delete was started. The outcome arrives later through
        // the callback's broadcasts.
        task.execute(toPath);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the service's public methods through the returned binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {

        // Create a default cache if one hasn't been passed in already.
        if (null == cache || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap();
        }

        // Register ourself as listener to status changes
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatus(uri, status);
                if (null != listener)
                    listener.onStatusChanged(uri, status);
            }
        });

        // Register downloader receiver to track file downloads.
        if (null == downloaderReceiver) {

            IntentFilter filter = new IntentFilter("com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jaldevio.airport.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.airport.FileDownloader.broadcast.ERROR");
            // An intent matches only if each of its categories is in the filter, so broadcasts
            // with no category or with CATEGORY_DEFAULT are accepted.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                registerAppReceiver(downloaderReceiver, filter);
        }

        // Register saver receiver to track cache saves
        if (null == saverReceiver) {

            IntentFilter filter = new IntentFilter("com.jaldevio.airport.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jaldevio.airport.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.airport.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, filter);
                // Saving state starts cleared along with the receiver, so saveCache and loadCache
                // begin from a known state.
                saving = false;
                savingFileName = "";
            }
        }

        // Register loader receiver to track cache loads
        if (null == loaderReceiver) {

            IntentFilter filter = new IntentFilter("com.jaldevio.airport.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jaldevio.airport.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.airport.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU), registering needs an export flag. RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {

        // Unregister downloader receiver
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister saver receiver
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving state here means the saveCache call below is not refused as a
            // repeat of an unfinished save under the same name.
            saving = false;
            savingFileName = "";
        }

        // Unregister loader receiver
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Runs while cache is still set, because saveCache does nothing with a null cache. With no
        // cache loaded, cacheFileName is "" and nothing is saved. The saver receiver is already
        // unregistered, so no ACTION_CACHE_SAVED follows from this save.
        saveCache(cacheFileName);

        // Detaching the forwarder stops this service from broadcasting changes to a map it no
        // longer holds.
        if (null != cache)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM only cause the service to be created, which runs onCreate and its
        // receiver registration.
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The result is dropped. A download refused for bad input or no network produces no
            // broadcast.
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (null == fileName || fileName.length() == 0)
                fileName = "com.jaldevio.airport_cache.dat";
            saveCache(fileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (null == fileName || fileName.length() == 0)
                fileName = "com.jaldevio.airport_cache.dat";
            loadCache(fileName);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
