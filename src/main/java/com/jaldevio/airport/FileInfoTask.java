/*
 * Reads a track's tags with MediaMetadataRetriever on the AsyncTask worker, then hands the
 * TrackInfo, or null, to the listener on the main thread.
 */
package com.jaldevio.airport;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track named by a file path, a file: uri or an http(s) URL. The listener
 * gets null when the tags cannot be read.
 */
final class FileInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read.
        String uri = params[0];
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // No scheme means a plain path, and file: URIs are opened by their path. Any other
            // scheme, http(s) included, goes through the overload that takes headers, here with
            // none.
            if (scheme == null) {
                retriever.setDataSource(uri);
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(parsed.getPath());
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after TrackInfo is built from the retriever, on every path.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
