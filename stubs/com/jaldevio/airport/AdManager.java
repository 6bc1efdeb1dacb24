/*
 * Both static entry points ignore their arguments.
 */
package com.jaldevio.airport;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: no ads are loaded or shown.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, ViewGroup adLayout) {
    }

    public static void resume() {
    }
}
