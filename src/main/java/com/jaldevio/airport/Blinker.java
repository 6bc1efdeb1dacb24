/*
 * Repeats an action on the main thread by reposting itself: each tick runs the action first, then
 * schedules the next one, so clearing running ends the chain after the current tick.
 */
package com.jaldevio.airport;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every intervalMillis while running is set. The owner starts it
 * by posting blinkRunnable and setting running, and stops it by removing the callback.
 */
public class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    int intervalMillis = 500;
    boolean running;

    public Blinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    // intervalMillis is read on every tick, so a change takes effect from the next
                    // one.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
