package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
