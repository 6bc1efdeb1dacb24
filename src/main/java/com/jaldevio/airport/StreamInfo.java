/*
 * Parses a status page into an immutable value. fromStatusPage returns null on any mismatch, and
 * the shared empty instance stands in for a missing result. Readers therefore get either the
 * parsed numbers or all zeros.
 */
package com.jaldevio.airport;

import java.util.Locale;

/**
 * The status of a SHOUTcast server as its 7.html page reports it. {@link #empty()} stands for a
 * stream whose status is unknown.
 */
final class StreamInfo {
    /**
     * The single zero instance that empty() always returns.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int totalListeners;
    public final int bitrate;
    private final String title;

    private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int totalListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page: "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE" inside its body, where the song title may hold commas. Returns null for
     * anything else.
     */
    static StreamInfo fromStatusPage(String page) {
        // Tags are searched in a lowered copy so that <BODY> also matches; the indexes found are
        // then applied to the original page.
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or a closing tag before the opening one, means this is not a status page.
        if (body < 0 || end < body) {
            return null;
        }
        // The limit of 7 keeps commas in the song title: 3,1,10,100,25,128,A, B splits into six
        // numbers and the title A, B.
        String[] parts = page.substring(body + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields, such as a page of only six values, is rejected.
        if (parts.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Any field that is not an integer, including an empty one, rejects the whole
                // page.
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Fields map in page order: current listeners, status, peak, max, unique total and
        // bitrate.
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                parts[6].trim());
    }

    String getTitle() {
        return title;
    }
}
