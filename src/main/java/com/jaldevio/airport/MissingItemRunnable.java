package com.jaldevio.airport;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info could not be fetched.
 */
final class MissingItemRunnable implements Runnable {
    final Audio196804 audio;

    MissingItemRunnable(Audio196804 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
