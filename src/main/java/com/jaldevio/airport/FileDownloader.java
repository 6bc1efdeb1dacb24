/*
 * An IntentService that handles queued requests one at a time on its single worker thread and
 * reports each stage by broadcast. Cancelling goes through the shared cancelled set.
 * onStartCommand runs on the main thread as each intent arrives, before the intent is queued, so a
 * CANCEL marks its URI at once. The worker checks that mark before it starts a download and again
 * before each read. The CANCEL intent itself is handled later, in queue order, and removes any
 * mark still left. Every broadcast carries the source URI, the target path and the autoplay flag
 * of its request.
 */
package com.jaldevio.airport;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH one request at a time, broadcasting DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request for a URI stops its download, whether it is
 * under way or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with EXTRA_FROM_URI naming the download to stop; no other extra is read for it.
     */
    static final String ACTION_CANCEL = "com.jaldevio.airport.FileDownloader.action.CANCEL";
    /**
     * Optional Accept header value, set on the connection only when it is non-empty.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.jaldevio.airport.extra.ACCEPT_HEADER";
    /**
     * Media types without parameters, compared with the lower-cased response type, so entries must
     * be lower case to match.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jaldevio.airport.extra.UNACCEPTABLE_MIME_TYPES";
    static final String BROADCAST_DOWNLOADING = "com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.jaldevio.airport.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.jaldevio.airport.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jaldevio.airport.FileDownloader.broadcast.ERROR";

    /**
     * URIs whose downloads are to stop: marked on the main thread, taken by the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking happens here, ahead of the queue, so a download already reading sees it between
        // reads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null)
                cancelled.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request has run, so its mark is spent.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // One result intent serves every broadcast of this request; send sets its action and
        // broadcasts a copy each time.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // A missing URI or path ends in ERROR without a DOWNLOADING broadcast; the message shows
        // the null or empty values as they are.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(result, BROADCAST_ERROR, getString(R.string.download_failed, fromUri, toPath));
            return;
        }
        // A cancel that arrived while this request was still queued: the mark is consumed and the
        // network is never touched.
        if (cancelled.remove(fromUri)) {
            send(result, BROADCAST_CANCELLED, null);
            return;
        }
        send(result, BROADCAST_DOWNLOADING, null);
        download(fromUri, new File(toPath), intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES), result);
    }

    /**
     * Fetches the URI into a part file beside the target and moves it in place when complete.
     * A cancelled download stops between reads and leaves no file.
     */
    private void download(String fromUri, File target, String accept, ArrayList<String> unacceptable, Intent result) {
        // Bytes go to a sibling file with .part added, for example a.mp3.part for a.mp3, so the
        // target path only ever gets a complete file.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and no Content-Type header gives "".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            // Any status other than 200 is an error carrying the code and the message, for example
            // "404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(mime)) {
                error = getString(R.string.download_unacceptable_type, fromUri, mime);
            } else {
                File dir = target.getParentFile();
                // The result of mkdirs is ignored; a directory that could not be made shows up as
                // an IOException when the part file is opened.
                if (dir != null)
                    dir.mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The mark is tested before each read, so a cancel stops the transfer within
                    // one 8192-byte buffer or one read timeout.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                // remove both tests and clears the mark; the part file is deleted, and CANCELLED
                // replaces any DOWNLOADED or ERROR broadcast.
                if (cancelled.remove(fromUri)) {
                    part.delete();
                    send(result, BROADCAST_CANCELLED, null);
                    return;
                }
                // renameTo reports failure by returning false, not by throwing, so it is turned
                // into an error here; the part file is deleted below.
                if (!part.renameTo(target))
                    error = getString(R.string.download_failed, fromUri, target.getPath());
            }
        } catch (IOException | RuntimeException e) {
            error = getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the early return after a cancel.
            if (connection != null)
                connection.disconnect();
        }
        if (error != null) {
            // Deletes whatever the transfer wrote before it failed.
            part.delete();
            send(result, BROADCAST_ERROR, error);
        } else {
            send(result, BROADCAST_DOWNLOADED, null);
        }
    }

    /**
     * The broadcast sends a copy, so the intent already sent is unaffected when the shared
     * result's action changes for the next stage.
     */
    private void send(Intent result, String action, String errorMessage) {
        result.setAction(action);
        if (errorMessage != null)
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(new Intent(result));
    }
}
