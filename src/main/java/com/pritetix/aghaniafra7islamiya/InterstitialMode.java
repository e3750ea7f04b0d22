/*
 * Plain int constants 0 to 3 rather than an enum, one for each moment an interstitial action can
 * run.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * When an interstitial helper runs its action: before the ad shows, right after it shows, when
 * it is dismissed, or when it is dismissed or fails.
 */
public class InterstitialMode {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_ERROR = 3;
}
