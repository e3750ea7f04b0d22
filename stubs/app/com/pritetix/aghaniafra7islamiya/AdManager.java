/*
 * All static and empty; the activities and layouts passed go untouched.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. Only the members the
 * app calls are present, and each does nothing.
 */
public class AdManager {

    public static void initialize() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }

    public static void onInterstitialFinished() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
