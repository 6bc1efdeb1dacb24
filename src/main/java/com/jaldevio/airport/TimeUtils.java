/*
 * Converts millisecond counts into clock text for the player screen.
 */
package com.jaldevio.airport;

import java.util.Locale;

/**
 * Formats track times for the player screen.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats a time as "m:ss", or "h:mm:ss" from one hour on. Negative times read as 0.
     */
    public static String format(int millis) {
        // Truncates to whole seconds: 3665000 ms gives 1 h, 1 min and 5 s, shown as 1:01:05, and
        // 999 ms gives 0:00; Locale.US keeps ASCII digits.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
