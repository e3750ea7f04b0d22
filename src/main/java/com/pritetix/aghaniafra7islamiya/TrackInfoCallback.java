/*
 * It has a single method, so a lambda can serve as the callback of a track-info task.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * Receives a track-info task's result once, on the main thread; null when it failed.
 */
public interface TrackInfoCallback {
    void onComplete(TrackMetadata metadata);
}
