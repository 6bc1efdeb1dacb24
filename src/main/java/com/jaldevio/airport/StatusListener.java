/*
 * Callback for status changes of cache records, given the record's uri and its new status.
 */
package com.jaldevio.airport;

/**
 * Told whenever the status of a cache record is set.
 */
public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.Status status);
}
