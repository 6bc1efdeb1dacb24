/*
 * Implemented by AudioCacheMap. Getters return defaults for an unknown URI (an empty item, NONE
 * status, an empty path), and the listener hears every status change.
 */
package com.jaldevio.airport;

import androidx.annotation.NonNull;

/**
 * The audio cache's records, keyed by track URI. Setters create the record when it is missing.
 */
public interface AudioCacheStore {

    @NonNull CacheItem getItem(@NonNull String uri);

    @NonNull String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(@NonNull String uri, int progress);

    void setProgressAndStatus(@NonNull String uri, int progress, @NonNull CacheItem.Status status);

    void setStatus(@NonNull String uri, @NonNull CacheItem.Status status);

    void setFile(@NonNull String uri, @NonNull String file);

    void setDownloaded(@NonNull String uri, boolean downloaded);

    /**
     * contains tells whether any record exists, while isCached also needs the downloaded flag to
     * be set.
     */
    boolean contains(@NonNull String uri);

    boolean isCached(@NonNull String uri);

    @NonNull CacheItem.Status getStatus(@NonNull String uri);

    @NonNull String getFilePath(@NonNull String uri);

    @NonNull String getFileName(@NonNull String uri);

    /**
     * Only builds a path; nothing is recorded until setFile is called with it.
     */
    @NonNull String generatePath(@NonNull String uri);
}
