package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the active one: KEY is marked downloaded
 * at PATH in the cache file AUDIO_CACHE_FILENAME, which is then saved. Broadcasts SAVED,
 * CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they were given.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";

        try {
            // The registered map is updated in place; a file not loaded yet is read, or begun.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null) {
                try {
                    cacheMap = readCacheMap(filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getAudioCacheSize(), null);
                }
            }
            cacheMap.setItemSaved(key, true);
            cacheMap.setItemSizeAndStatus(key, (int) new File(path).length(),
                    CacheItem.CacheStatus.DOWNLOADED);
            result = writeCacheMap(cacheMap, filename) ? "SAVED" : "CANCELLED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast(resultIntent(result, intent));
    }
}
