package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base of the services AudioCacheService hands its work to. Each runs its requests one at a
 * time on a worker thread and reports each by a local broadcast named after the service, such as
 * "...AudioCacheSaver.broadcast.SAVED", that carries the request's extras back.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String PREFIX = "com.example.dj_feeling_good_remix_offline_playstore.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Set when the service is destroyed: work still running then is reported as cancelled.
     */
    volatile boolean cancelled;
    /**
     * Services started with startForegroundService must call startForeground.
     */
    private final boolean foreground;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // The channel is the one AudioCacheService creates.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setOnlyAlertOnce(true)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (foreground) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    final Intent resultIntent(String result, Intent request) {
        Intent intent = new Intent(PREFIX + getClass().getSimpleName() + ".broadcast." + result);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    final void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the cache map saved in the app file {@code filename}.
     */
    final AudioCacheMap readCacheMap(String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getAudioCacheSize(), null);

        try (InputStream in = openFileInput(filename)) {
            cacheMap.readFrom(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cacheMap;
    }

    /**
     * Writes {@code cacheMap} to the app file {@code filename}, unless the service is cancelled
     * first. Returns whether it was written.
     */
    final boolean writeCacheMap(AudioCacheMap cacheMap, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        cacheMap.writeTo(data);
        if (cancelled) {
            return false;
        }
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            data.writeTo(out);
        }
        return true;
    }
}
