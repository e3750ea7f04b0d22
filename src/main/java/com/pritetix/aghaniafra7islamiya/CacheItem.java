/*
 * A plain record for one track's cache entry with public, mutable fields that start as NONE, not
 * downloaded, an empty path, size 0 and position 0. empty() always hands out the same shared
 * instance.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * One track's entry in the download cache.
 */
public class CacheItem {

    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * True while the track's file is saved in the cache.
     */
    public boolean downloaded;
    public String path = "";
    public int size;
    /**
     * Where play resumes, in milliseconds.
     */
    public int position;

    /**
     * Stands in for a track the cache has no entry for.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
