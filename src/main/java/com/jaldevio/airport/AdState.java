/*
 * Four distinct int codes, 0 to 3; the private constructor stops the class from being
 * instantiated.
 */
package com.jaldevio.airport;

/**
 * When an interstitial's pending action runs.
 */
final class AdState {
    static final int IMMEDIATELY = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_DISMISS = 3;

    private AdState() {
    }
}
