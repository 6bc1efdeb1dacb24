/*
 * Takes a file name and a parcelled AudioCacheMap and writes the map to a temporary file next to
 * the target. Only after that write succeeds is the temporary file renamed over the target, so the
 * target is never half-written. Each outcome is broadcast with the file name. The stopped flag,
 * set in onDestroy, turns a completed write into CANCELLED and discards it.
 */
package com.jaldevio.airport;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache records given in EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's
 * files folder, then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.jaldevio.airport.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.jaldevio.airport.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jaldevio.airport.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // A missing name or map sends ERROR before any file is touched.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        // Written beside the old file first, so a failed save leaves the previous records intact.
        File target = new File(getFilesDir(), fileName);
        File temp = new File(getFilesDir(), fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            // A failed write removes the partial temporary file, so the target keeps its earlier
            // contents.
            temp.delete();
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        // A destroy during the write drops the new records instead of replacing the file.
        if (stopped) {
            temp.delete();
            broadcast(BROADCAST_CANCELLED, fileName);
        } else if (temp.renameTo(target)) {
            broadcast(BROADCAST_SAVED, fileName);
        } else {
            // If renameTo fails, the old file stays and the temporary copy is removed so it is not
            // left behind.
            temp.delete();
            broadcast(BROADCAST_ERROR, fileName);
        }
    }

    private void broadcast(String action, String fileName) {
        Intent local = new Intent(action);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
