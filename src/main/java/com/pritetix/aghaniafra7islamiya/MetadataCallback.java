/*
 * A single method that is called with one track's info or with null.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * Receives the tags read from a track's file; null when there are none.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
