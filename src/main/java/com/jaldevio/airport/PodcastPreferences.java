/*
 * Holds static player settings for the screens; getPlayerType returns PlayerType.STREAM for every
 * context it is given.
 */
package com.jaldevio.airport;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
