package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * One entry of an {@link AudioCacheMap}: the cached copy of the audio file at {@code key}, a
 * source URI. {@code saved} tells whether the file in the cache directory is complete; the status
 * tells what is happening to it now.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * Name of the cached file inside the cache directory.
     */
    public String fileName;
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean saved;
    public String tempPath;

    CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /**
     * Returns an item that stands for no cached file.
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
