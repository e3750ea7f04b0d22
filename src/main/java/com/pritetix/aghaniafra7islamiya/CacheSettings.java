/*
 * Both answers are constants, so caching is always on and automatic download is always off,
 * whatever the device or user does.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * The download cache's settings; the app has no screen that changes them.
 */
public class CacheSettings {

    /**
     * Downloaded tracks are kept for offline play.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads wait to be asked for again.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
