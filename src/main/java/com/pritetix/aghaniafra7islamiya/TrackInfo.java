/*
 * A plain holder whose three public fields stay null until set.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * The artist, album and year tags of a track's file.
 */
public class TrackInfo {
    public String artist, album, year;
}
