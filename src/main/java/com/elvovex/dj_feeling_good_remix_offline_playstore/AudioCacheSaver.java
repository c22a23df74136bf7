package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (see AudioCacheService.putCacheMap) to the app
 * file of that name. Broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (cacheMap != null) {
            try {
                result = writeCacheMap(cacheMap, filename) ? "SAVED" : "CANCELLED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        broadcast(resultIntent(result, intent));
    }
}
