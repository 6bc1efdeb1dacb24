/*
 * Runs on the IntentService worker thread, one request at a time. It resolves the named file under
 * getFilesDir, parses it with AudioCacheMap.readFrom and reports the outcome by broadcast; every
 * broadcast carries the file name so receivers can match it. The stopped flag, set when the
 * service is destroyed, turns a finished read into CANCELLED so that no result is delivered after
 * shutdown.
 */
package com.jaldevio.airport;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache records from the file EXTRA_FILENAME in the app's files folder and broadcasts
 * LOADED with them in EXTRA_AUDIO_CACHE; a file not written yet loads as an empty cache.
 * CANCELLED or ERROR report a load that gave nothing.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.jaldevio.airport.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.jaldevio.airport.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.jaldevio.airport.AudioCacheLoader.broadcast.ERROR";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing or empty name gives ERROR at once, and the broadcast then carries that null or
        // empty name.
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, null);
            return;
        }
        File source = new File(getFilesDir(), fileName);
        AudioCacheMap cache;
        // A file that does not exist yet is not an error: LOADED is sent with an empty map.
        if (!source.exists()) {
            cache = new AudioCacheMap();
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (IOException e) {
                // Any read failure, including a truncated file, sends ERROR without a cache extra.
                broadcast(BROADCAST_ERROR, fileName, null);
                return;
            }
        }
        // The flag is checked after reading, so a destroy during the read discards the parsed
        // cache.
        if (stopped)
            broadcast(BROADCAST_CANCELLED, fileName, null);
        else
            broadcast(BROADCAST_LOADED, fileName, cache);
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        Intent local = new Intent(action);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The cache extra is attached only on LOADED, since the other outcomes pass null.
        if (cache != null)
            local.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(local);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
