/*
 * Registers a one-shot receiver with the app's LocalBroadcastManager, then asks AudioCacheApi to
 * start the download. The receiver follows broadcasts for uri until one settles the outcome, then
 * unregisters itself and reports, so each call reaches its listener with one outcome. A false
 * return from AudioCacheApi.download settles it at once, without any broadcast.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track into the audio cache through the bound AudioCacheService and tells the listener
 * how it went, from the service's broadcasts: onResult with the cached file, or onError (code
 * -1 with no network, -2 when cancelled, -3 when the download failed) and then onResult with no
 * file.
 */
public class Downloader {
    public interface DownloadListener {
        void onResult(PlaylistResult result);

        void onError(String message, int errorCode);
    }

    static final int ERROR_NO_NETWORK = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_DOWNLOAD_FAILED = -3;

    private static final String BROADCAST = "com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.dj_feeling_good_remix_offline_playstore.extra.";

    private final Context context;
    private final AudioCacheApi audioCache;

    public Downloader(Context context, AudioCacheApi audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    public void download(final String uri, final DownloadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            /**
             * The download of uri failed; the ERROR broadcast that follows says why.
             */
            private boolean failed;

            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String action = intent.getAction();

                if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
                    if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                        String status = intent.getStringExtra(EXTRA + "STATUS");

                        // Set on every STATUS_CHANGE for uri, so a later status other than ERROR
                        // clears it again.
                        failed = CacheItem.CacheStatus.ERROR.name().equals(status);
                        if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                            finish(null, ERROR_CANCELLED, null);
                        }
                    }
                } else if ((BROADCAST + "ERROR").equals(action)) {
                    // ERROR broadcasts are not matched against uri; only this flag ties one to
                    // this download. Without a message, the download_failed string is used.
                    if (failed) {
                        String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");

                        finish(message != null ? message : context.getString(R.string.download_failed),
                                ERROR_DOWNLOAD_FAILED, null);
                    }
                } else if (uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    finish(null, 0, intent.getStringExtra(EXTRA + "TO_PATH"));
                }
            }

            // Unregistering first keeps any later broadcast from reaching the listener again. On
            // failure onError always comes before onResult, which then gets a null path.
            private void finish(String message, int errorCode, String path) {
                broadcastManager.unregisterReceiver(this);
                if (path == null) {
                    listener.onError(message, errorCode);
                }
                listener.onResult(new PlaylistResult(path));
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");

        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        // With DEFAULT listed, broadcasts that carry that category still match; ones with no
        // category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is requested, so no broadcast sent in answer can come
        // before the receiver exists.
        broadcastManager.registerReceiver(receiver, filter);
        if (!audioCache.download(uri)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onError(context.getString(R.string.no_network), ERROR_NO_NETWORK);
            listener.onResult(new PlaylistResult(null));
        }
    }
}
