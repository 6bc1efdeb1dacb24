/*
 * The background step opens a MediaMetadataRetriever on the asset descriptor's byte range and
 * builds a TrackInfo from it. The post-execute step passes the result to the listener. The
 * retriever and the descriptor are released whether or not the read succeeded.
 */
package com.jaldevio.airport;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset, from its open descriptor, which the task closes.
 * The listener gets null when the tags cannot be read.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A runtime exception from setDataSource or from building the TrackInfo turns into a
            // null result instead of ending the task with an error.
            return null;
        } finally {
            // The finally block runs on both paths, so the descriptor handed in is always closed
            // here and must not be reused afterwards.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is no longer needed either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
