/*
 * Abstract base for interstitial ad helpers. show stores a runnable and uses the subclass's
 * getAdState to decide when it runs: at once, after the load check, or when the ad closes or is
 * dismissed. Each of these paths also notifies InterstitialAdHelper.onInterstitialEvent.
 * Separately, a static broadcast receiver watches playback state changes and, once
 * awaitingCurrentItem is set, stores the item carried by the next Paused broadcast in currentItem.
 */
package com.jaldevio.airport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    static boolean awaitingCurrentItem, ready;
    private static AudioServiceReceiver stateReceiver;
    static Context appContext;

    /**
     * Registers at most once. The null check keeps repeated calls from adding a second receiver.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldevio.airport.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Android throws IllegalArgumentException if the receiver is not registered with
                // this context. Catching it lets the field still be cleared, so a later register
                // call works.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.jaldevio.airport.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.jaldevio.airport.extra.STATE");
                // Enum.valueOf throws if the state extra is absent or names no constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set records the item,
                        // because the flag is then cleared.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.jaldevio.airport.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                }
            }
        }
    }

    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * Clearing after the run makes each stored action run at most once, even if several callbacks
     * fire.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean canShowOn(Activity activity);

    public final boolean show(final Activity activity, Runnable runnable) {
        // Replaces any action still waiting from an earlier call.
        pendingAction = runnable;
        if (getAdState() == AdState.IMMEDIATELY) {
            runPendingAction();
            InterstitialAdHelper.onInterstitialEvent();
        }

        boolean canLoad = canLoadFor(activity);
        // With IMMEDIATELY the action has already run, so if loading is refused this only sends a
        // second event. States other than IMMEDIATELY and AFTER_SHOW leave the action waiting for
        // a close or dismiss callback.
        if (!canLoad || getAdState() == AdState.AFTER_SHOW) {
            runPendingAction();
            InterstitialAdHelper.onInterstitialEvent();
        }
        return canLoad;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean canLoadFor(Activity activity);

    protected void onActivityResumed(Activity activity) { }

    protected final void onAdClosed() {
        // The helper is notified in every state; the action runs only for the two close states.
        if (getAdState() == AdState.ON_CLOSE || getAdState() == AdState.ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        InterstitialAdHelper.onInterstitialEvent();
    }

    protected final void onAdDismissed() {
        // Under ON_CLOSE, a dismissal leaves the action waiting for onAdClosed.
        if (getAdState() == AdState.ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        InterstitialAdHelper.onInterstitialEvent();
    }

}
