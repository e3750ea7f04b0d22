/*
 * Shared base for interstitial ad helpers. Subclasses report a mode, availability and load state
 * and do the actual display. show() and the dismissal and error callbacks decide when the caller's
 * pending action runs and when AdManager is told the interstitial has finished. The action runs
 * before display, after display, on dismissal, or on dismissal or error, depending on getMode(),
 * and it runs at once when display fails. Static fields are shared by all helpers: one receiver,
 * registered through registerReceiver, records the current item from a Paused broadcast while
 * awaitingItem is set.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    boolean active = true;
    private Runnable pendingAction;
    static boolean awaitingItem;
    static boolean wasPlaying;
    static AudioItem currentItem;
    private static AudioServiceReceiver stateReceiver;

    protected abstract int getMode();

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean isLoaded();

    /**
     * Holds at most one receiver for the whole process, so a repeated call while one is registered
     * does not add a duplicate.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * The static reference is cleared even when the platform rejects the unregister call, so a
     * later registerReceiver can register again.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * Clears the action after running it, so a later callback for the same show() call cannot run
     * it a second time. With nothing pending it does nothing.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean displayAd(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getMode() == InterstitialMode.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        // Reached in every mode. When display fails, the action runs here whatever the mode, so
        // the caller still proceeds without an ad.
        boolean success = displayAd(activity);
        if (!success || getMode() == InterstitialMode.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return success;
    }

    protected void onActivityClosed(Activity activity) {
    }

    /**
     * Subclasses call this when the ad closes. Only the two dismissal modes run the action here,
     * but AdManager hears of the finish in every mode.
     */
    protected final void onDismissed() {
        if (getMode() == InterstitialMode.ON_DISMISS || getMode() == InterstitialMode.ON_DISMISS_OR_ERROR) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Only ON_DISMISS_OR_ERROR runs the action on an error. In ON_DISMISS mode the action stays
     * pending.
     */
    protected final void onAdError() {
        if (getMode() == InterstitialMode.ON_DISMISS_OR_ERROR) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.pritetix.aghaniafra7islamiya.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            // A state extra that is missing or is not a PlaybackState name is ignored.
            AudioService.PlaybackState state;
            try {
                state = AudioService.PlaybackState
                        .valueOf(intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.STATE"));
            } catch (IllegalArgumentException | NullPointerException e) {
                return;
            }
            switch (state) {
                case Paused:
                    // Takes the item once per request: awaitingItem is reset, so later Paused
                    // broadcasts leave currentItem as it is.
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra(
                                "com.pritetix.aghaniafra7islamiya.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
