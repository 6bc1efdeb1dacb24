/*
 * Counts interstitial events in a static field; every ad check answers false.
 */
package com.jaldevio.airport;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad service: never has an ad loaded, so every pending action runs at once.
 */
public class InterstitialAdHelper extends InterstitialHelperBase {
    static int events;

    public static void initialize() {
    }

    public static void onInterstitialEvent() {
        events++;
    }

    @Override
    protected int getAdState() {
        return AdState.AFTER_SHOW;
    }

    @Override
    protected boolean canShowOn(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean canLoadFor(Activity activity) {
        return false;
    }
}
