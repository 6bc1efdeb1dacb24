/*
 * Run on the screen's thread as a plain Runnable; it removes the progress dialog before showing a
 * long toast with the screen as its context.
 */
package com.jaldevio.airport;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user track info could not be fetched.
 */
final class MissingItemRunnable implements Runnable {
    final Audio196804 audio;

    MissingItemRunnable(Audio196804 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio196804.DIALOG_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
