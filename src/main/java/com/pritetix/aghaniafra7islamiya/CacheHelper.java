/*
 * Declares the cache index that every download-cache caller works through. Each lookup and setter
 * takes the track url as its key and covers state, size, file path, saved flag or resume position,
 * and a single Listener is told when an entry's state changes.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * The download cache's index: an entry per track, keyed by the track's url.
 */
public interface CacheHelper {

    interface Listener {
        void onStateChanged(String key, CacheItem.CacheState newState);
    }

    CacheItem getItem(String key);

    String getDirectory();

    void setListener(Listener listener);

    void setSize(String key, int size);

    void setSizeAndState(String key, int size, CacheItem.CacheState newState);

    void setState(String key, CacheItem.CacheState newState);

    void setPath(String key, String path);

    void setSaved(String key, boolean saved);

    void setPosition(String key, int positionMs);

    boolean contains(String key);

    boolean hasFile(String key);

    CacheItem.CacheState getState(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String generatePath(String key);
}
