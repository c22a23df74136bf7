/*
 * Keeps a cache map of audio items, keyed by source URI, for whichever cache file is current, and
 * drives helper services that download audio, save and load cache maps, and record downloads in
 * the maps of other files. Commands arrive through onStartCommand or the public methods. Each
 * helper is started with an intent and answers with local broadcasts. Four inner receivers turn
 * those broadcasts into item status changes, pending-download bookkeeping and AudioCache
 * broadcasts for clients. All these paths share the active map, currentFilename, the static
 * cacheMaps registry, the savingFilename and loadingFilename guards, and the change and save
 * timestamps. onCreate must set up the broadcast manager and receivers before any command runs,
 * and setCurrentFile decides which map later downloads and saves use.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand and the LocalBroadcastManager receivers both run on the main thread, so the
 * fields below are changed from that thread on those paths. The delegating accessors return empty
 * strings, false or an empty item once onDestroy has set the active map to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Raised by showForegroundNotification and lowered when a counted download is downloaded,
     * cancelled or fails, or when the request starts no download. It is clamped at 0, and reaching
     * 0 triggers stopForeground, after a download also a save.
     */
    private int activeDownloads;
    /**
     * Every broadcast this service sends goes through this manager, and all four receivers are
     * registered on it, so it must be set in onCreate before any listener or command can fire.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used only to repost the foreground notification with download progress; showing and hiding
     * it otherwise goes through startForeground and stopForeground.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so settings from one call persist into the next. requestDownload
     * therefore clears the content text that a PROGRESS update may have left behind.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started here or reported as DOWNLOADING. Each removal path sets the
     * field back to null when the set becomes empty, so every reader checks for null first. A URI
     * in this set makes requestDownload return at once without touching the notification counter.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to each map that becomes active or is loaded, and detached in onDestroy. A deletion
     * reported by the map becomes a DELETED broadcast on success, or an ERROR broadcast carrying
     * the item key and a formatted message on failure.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);

                broadcastErrorMessage(key, errorMessage);
            }
        }
    };
    /**
     * Each status change stamps lastChangeTime before broadcasting. That stamp is what makes
     * hasUnsavedChanges true, so any status change, including the ones set in the receivers below,
     * schedules the next saveIfChanged.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();

            intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so a receiver must map the string back
            // to CacheItem.CacheStatus itself.
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.STATUS", status.name());
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);
            // The extra listener is optional; when it is null, only the local broadcast is sent.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener listener;
    /**
     * Built when the service object is constructed, before onCreate runs. onCreate replaces it
     * only if it is null or the shared EMPTY map, and then attaches the status listener, which
     * this initializer leaves unset.
     */
    private AudioCacheMap cache = new AudioCacheMap(getAudioCacheSize(), cacheListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the active map belongs to. An empty value means no file is selected
     * yet, which setCurrentFile treats as adopting the active map. Every download carries this
     * name so the downloader receiver can tell whether a broadcast belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Name of the file a save is running for. startSaving refuses a second save of the same name,
     * and the saver receiver reacts only to broadcasts naming it, then resets it to an empty
     * string. It stays null until onCreate registers the saver receiver.
     */
    private String savingFilename;
    /**
     * Name of the file a normal load is running for. loadFile refuses to restart it, and it is
     * cleared on LOADED for the current file, on CANCELLED and on error results. Merge-and-delete
     * preloads bypass this guard.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. Every saver result loads and clears it, and
     * loadFile clears it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Both timestamps are wall-clock milliseconds. A change stamped at 1600 after a save confirmed
     * at 1500 makes hasUnsavedChanges true until the next SAVED broadcast stamps a later time.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static, so the maps outlive a destroyed service instance. It is created lazily by
     * putCacheMap, so readers must allow for null. startSaving, setCurrentFile and the loader
     * receiver store maps here by cache file name, and selectCache looks them up by the same name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // NotificationChannel exists only from API 26. On older devices NotificationCompat ignores
        // the audio_cache channel id that the builder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),

                    // LOW importance: avoids notification sound and vibration but still shows the
                    // notification icon in the status bar
                    NotificationManager.IMPORTANCE_LOW
            );

            // The notification is kept off the lock screen and the launcher badge, with no light
            // or vibration, since progress updates repost it often.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Guards against the field initializer having left no usable map; the EMPTY sentinel is
        // treated like null so that changes are never written into the shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getAudioCacheSize(), cacheListener);
        }
        cache.statusListener = statusListener;

        /* Downloaded file receiver: */
        if (downloaderReceiver == null) {
            // One receiver handles all five downloader actions and dispatches on the action string
            // in onReceive.
            IntentFilter intentFilter = new IntentFilter("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.ERROR");
            // A filter matches an intent only if it lists every category the intent carries, so
            // CATEGORY_DEFAULT is added to accept broadcasts that carry it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        /* Saved cache file receiver: */
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from an empty name rather than null keeps the equals checks in
                // startSaving and the saver receiver uniform.
                savingFilename = "";
            }
        }

        /* Loaded cache file receiver: */
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for the load guard, so the first loadFile call is never blocked.
                loadingFilename = "";
            }
        }

        /* Downloaded cache file updated: */
        if (updaterReceiver == null) {
            // Receives results from AudioCacheUpdater, which is started when a download finishes
            // for a cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the capacity used for new cache maps.
     */
    static int getAudioCacheSize() {
        // The capacity passed to every new AudioCacheMap: by the field initializer, by onCreate
        // and by selectCache.
        return 1024;
    }

    /**
     * Maps cache files by the name of the file they represent.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null map removes the entry, so putCacheMap(name,
        // null) unregisters a file.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache map for the specified filename, or {@code null} if no valid map is found.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        // Returns null for a null or empty name, and also before any putCacheMap call has created
        // the registry.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Records the flag in a private preferences file named after this class, under the key
     * notfound_ followed by the file name. isNotFound reads the same key so that preloadFile skips
     * that file from then on. apply() writes the change asynchronously, and empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences
                    = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                                                   Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a background service to save the active {@link AudioCacheMap} to local storage, for
     * the specified channel.
     * <p>Although 'cache' variable is used internally, we must pass the cache map for the channel to
     * be saved. We can't assume that the desired map is still active, since this method can get
     * called as a side effect of switching channels, thus the latest active map might no longer be
     * the cache map for the channel that we need to save.</p>
     *
     * @param filename
     *         Provides the name of the file backup for the cache.
     * @param cacheMap
     *         Provides the cache map that we want to save.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // Only one save per name runs at a time. A second call for the name already in
        // savingFilename is dropped, not queued. Starting a save for another name replaces
        // savingFilename, so from then on the saver receiver acts only on broadcasts for the newer
        // name.
        if (filename != null && filename.length() > 0
                && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the file name before the saver starts, since the saver
            // intent carries only that name.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", filename);
            savingFilename = filename;

            // On Android O and later, a service started this way is expected to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Resolves the map for filename from the registry. When none is registered, it creates a fresh
     * map, or with load true keeps the active one, registers it and starts loading the file. The
     * LOADED broadcast for that file calls back here with load true, finds the registered map,
     * merges the active map into it and activates it. Both branches end by making filename
     * current.
     */
    private void selectCache(String filename, boolean load) {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            // The first selection (load true) adopts the active map, so its entries are merged
            // into the loaded map once the load ends.
            if (!load || this.cache == null) {
                this.cache = new AudioCacheMap(getAudioCacheSize(), cacheListener);
                this.cache.statusListener = statusListener;
            }
            putCacheMap(filename, this.cache);
            loadFile(filename);
        } else {
            // Listeners are reattached because onDestroy clears them on every registered map, and
            // a map taken from the registry may still be detached.
            cache.cacheListener = cacheListener;
            cache.statusListener = statusListener;
            // The merge runs in one direction: entries of the active map are merged into the
            // registered map, which then replaces it. Nothing is merged when both fields hold the
            // same object.
            if (load && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }

        currentFilename = filename;
    }

    /**
     * If the cache map has changed, starts a background service to save the map to local storage.
     */
    private void saveIfChanged() {
        // Saves under currentFilename; while that is empty, startSaving ignores the call.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Tells clients that a requested download was skipped because the file for fromPath already
     * exists at toPath.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromPath);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns {@code true} if the cache map has changed since we last saved it.
     */
    private boolean hasUnsavedChanges() {
        // Strictly greater, so equal stamps, including the 0 and 0 at startup, count as saved.
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched exactly, and an unmatched action does nothing. START, in
        // particular, only brings the service up, with its onCreate registrations.
        String intentAction = intent.getAction();

        if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

            // Without an explicit name, the current file is saved. If both are empty, filename
            // stays empty and startSaving does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Defaults to false, so a plain SAVE_CACHE saves even without changes, still subject
            // to startSaving's duplicate guard.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.ONLY_IF_CHANGED",
                                                           false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

            // Same fallback as SAVE_CACHE. loadFile ignores a name that is still empty and refuses
            // one already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, so a bare DOWNLOAD intent neither
            // overwrites nor autoplays.
            String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY_INTENT");

            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (intentAction.equals("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

            deleteFile(fromUri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true requests onRebind() when new clients bind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, and the save and load guards are reset with them, so
        // no broadcast reaches the instance while it tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the saver receiver is unregistered, so the SAVED broadcast for this last
        // save does not update lastSaveTime on this instance.
        saveIfChanged();

        // The maps are still held in the shared static map, so their listeners are detached to
        // stop them calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.cacheListener = null;
            }
        }
        // With the field null, every delegating accessor returns its default, and requestDownload
        // returns false after taking back its notification count.
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requests the specified file be loaded, unless it is already being loaded. If the load is
     * successful, {@link #broadcastLoaded(String)} will indicate which file was loaded, so it is a
     * way of verifying which file is loaded.
     */
    final void loadFile(String filename) {
        // Loads are started with startService, not as foreground services. The guard lasts until a
        // LOADED for the current file, or a CANCELLED, FILE_NOT_FOUND or ERROR result naming the
        // guarded file, clears loadingFilename. A LOADED result for a file that is no longer
        // current leaves the guard set.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Sets the file size for the item that corresponds to the specified file URI.
     *
     * @param fromUri
     *         Provides a file URI to identify the item.
     * @param size
     *         Provides the file size in bytes.
     */
    public final void setItemSize(String fromUri, int size) {
        // Each of the item setters below is a no-op when the active map is null.
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    /**
     * Sets the file status for the item that corresponds to the specified file URI.
     *
     * @param fromUri
     *         Provides a file URI to identify the item.
     * @param status
     *         Provides the file status. Use {@link CacheItem.CacheStatus#DOWNLOADING} for
     *         incomplete download, {@link CacheItem.CacheStatus#DOWNLOADED} when
     *         download is complete. Other status codes are transient.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    /**
     * Sets size and status in one call on the active map.
     */
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    /**
     * Marks whether the item that corresponds to the specified file URI is saved.
     */
    public final void setItemSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setItemSaved(fromUri, saved);
        }
    }

    /**
     * Requests the specified audio file to be saved to the cache.
     * <p><b>Note:</b> This operation is asynchronous.</p>
     *
     * @param fromUri
     *         Provides the source URI of the audio file to be downloaded and saved.
     * @param overwrite
     *         Set to {@code true} to download even if the file is already cached.
     * @param autoplay
     *         Set to {@code true} to trigger {@code autoplayIntent}.
     * @param autoplayIntent
     *         If not {@code null} and {@code autoplay true}, {@code autoplayIntent} is sent
     *         once the download completes.
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean requestDownload(String fromUri,
                                         boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // Example trace: the first call for URI U while online raises activeDownloads from 0 to 1,
        // marks U QUEUED, starts the downloader and adds U to pendingDownloads. A second call for
        // U returns true here and leaves the count at 1. A call for a file that is already cached
        // raises the count to 1, then hideForegroundNotification lowers it back to 0.
        if (isPendingDownload(fromUri)) {
            return true;
        } else {
            // Show the download notification and keep the service in the foreground.
            NotificationCompat.Builder builder = getNotificationBuilder()
                    .setContentText("")
                    ;
            // Every call that gets past the pending check reposts the foreground notification and
            // raises activeDownloads, before the URI and the cache state are checked below. A call
            // that then starts no download takes both back.
            Notification notification = builder.build();

            showForegroundNotification(notification);
        }

        // The active map is null after onDestroy. An empty or null URI is rejected here, after the
        // notification was already counted.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            hideForegroundNotification();
            // Need to specify a valid URI:
            return false;
        }

        // A cached entry whose file is missing falls through to a new download. overwrite true
        // skips this check entirely.
        if (!overwrite && cache.hasCachedFile(fromUri)) {
            String path = cache.getFilePath(fromUri);
            File file = new File(path);

            if (file.exists()) {
                // Setting READY fires the status listener, so this counts as a change for the next
                // save.
                cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, path);
                hideForegroundNotification();
                // Already cached; no download needed:
                return true;
            }
        }

        // When offline, the count is taken back and false is returned, and the item status is left
        // unchanged.
        if (NetworkChecker.isAvailable()) {
            // We will download the remote file:
            cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // The mkdirs result is not checked; an existing directory is fine.
            new File(cache.getCacheDirectory()).mkdirs();
            // The item records a temporary path, while the downloader receives the final file path
            // as TO_PATH.
            String tempPath = cache.getTempFilePath(fromUri);

            cache.setTempPath(fromUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH", cache.getFilePath(fromUri));
            // Asks for any audio type and lists text/html as the single unacceptable MIME type.
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file so that its broadcasts can be routed
            // to the right map even after the current file has changed.
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always receives false here. The overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.UNACCEPTABLE_MIME_TYPES",
                                           unacceptableMimeTypes);
            startService(intent);
            // The URI is added after the start. The later DOWNLOADING broadcast adds it again,
            // which a set ignores.
            addPendingDownload(fromUri);
            return true;
        }

        hideForegroundNotification();
        return false;
    }

    /**
     * @return Returns {@code true} if a download with the specified URI is already in progress.
     */
    final boolean isPendingDownload(String fromUri) {
        // Null-safe on both the set and the URI; a null set means no downloads are pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps memory low for the few URIs expected to be in flight at once.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Requests the specified audio file to be saved to the cache.
     * <p><b>Note:</b> This operation is asynchronous.</p>
     *
     * @param fromUri
     *         Provides the URI of the audio file to be saved.
     */
    public final boolean download(String fromUri) {
        // A plain download: it keeps an existing cached file and neither autoplays nor sends an
        // intent.
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Configured once with the downloading title, the system download icon and the audio_cache
     * channel created in onCreate. setOnlyAlertOnce stops frequent progress reposts from alerting
     * again, and setOngoing keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
                    ;
        }

        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Each call raises the count and reposts. startForeground with the same id replaces the
        // visible notification rather than adding one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void hideForegroundNotification() {
        // Takes back one showForegroundNotification for a request that starts no download.
        activeDownloads--;
        // The count is clamped so that an extra release, such as one from a download this instance
        // never counted, cannot drive it below zero.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves the active cache map to the file identified by {@code filename}.
     *
     * @param filename
     *         Identifies the channel to be saved.
     */
    private void saveCache(String filename) {
        // Always saves the active map under the given name. setCurrentFile relies on this by
        // registering the map under the old name first.
        startSaving(filename, cache);
    }

    /**
     * Cancels the download that corresponds to the specified file URI.
     *
     * @param fromUri
     *         Provides a file URI to identify the download to be cancelled.
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled; other statuses are ignored. The status
        // and counter are not changed here; the downloader's CANCELLED broadcast does that in
        // FileDownloaderReceiver.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getItemStatus(fromUri);

            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent =
                        new Intent("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Broadcasts that the cache file {@code fromURI} has been downloaded to {@code toPath}.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Clients receive the source URI as FROM_URI and the local path as TO_PATH.
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // No file is given for this error.
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key or cache file the error concerns travels in the FILE extra, alongside the message.
     */
    final void broadcastErrorMessage(String audioCacheFilename, String message) {
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILE", audioCacheFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving the cache file {@code fromUri} was cancelled.
     */
    final void broadcastCancelled(String fromUri) {
        // The name is sent in the FILENAME extra; both load and save cancellations use it.
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from a successful FileDeleteTask and from the map's cacheListener.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the cache file {@code filename} has been loaded.
     */
    final void broadcastLoaded(String filename) {
        // Sent for a normal load of the current file and after a merge-and-delete preload.
        Intent intent = new Intent();

        intent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the cached item for {@code fromUri} as not saved and deletes its local file in the
     * background.
     *
     * @param fromUri
     *         Identifies the cache file to be deleted.
     * @return {@code true} if the network is available and the file is cached.
     */
    public final boolean deleteFile(final String fromUri) {
        // Returns false when offline, even for a cached file, and makes no change then. For a
        // cached item with an empty path it returns true but deletes nothing. For a cached item
        // whose file no longer exists, it marks the item unsaved and READY at once.
        boolean inCache = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean networkOnline = NetworkChecker.isAvailable();

            if (networkOnline) {
                if (cache.hasCachedFile(fromUri)) {
                    final String path = cache.getFilePath(fromUri);

                    inCache = true;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        boolean fileExists = file.exists();

                        if (fileExists) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is active at that time. On failure, the URI goes out
                            // as the FILE of the error broadcast.
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean succeeded) {
                                            if (succeeded) {
                                                cache.setItemSaved(fromUri, false);
                                                cache.setItemStatus(fromUri,
                                                                    CacheItem.CacheStatus.READY);
                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                broadcastErrorMessage(
                                                        fromUri,
                                                        getString(R.string.unable_to_delete_file,
                                                                  path));
                                            }
                                        }
                                    });

                            fileDeleteTask.execute(path);
                        } else {
                            cache.setItemSaved(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }

        return inCache;
    }

    /**
     * Returns the {@link CacheItem} that describes the cache for {@code fromUri}.
     */
    public final CacheItem getCacheItem(String fromUri) {
        // Returns a placeholder CacheItem rather than null when there is no active map, so callers
        // can read fields without a null check.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * @return Returns the directory where cache files are kept.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    public final boolean isCached(String fromURI) {
        if (cache != null) {
            return cache.isCached(fromURI);
        } else {
            return false;
        }
    }

    public final boolean hasCachedFile(String fromURI) {
        if (cache != null) {
            return cache.hasCachedFile(fromURI);
        } else {
            return false;
        }
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String fromUri) {
        if (cache != null) {
            return cache.getItemFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Unless {@code filename} is the current file or was marked as not found, loads it in the
     * background and merges it into the active cache map.
     *
     * @param filename
     *         Names the cache file to be merged.
     */
    public final void preloadFile(String filename) {
        // Preloads run in merge-and-delete mode. The loader receiver then merges the active map
        // into the loaded one and deletes the old file. loadingFilename is not involved, so a
        // preload can run alongside a normal load.
        if (filename.length() > 0) {
            if (!isNotFound(filename)
                    && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", filename);
                intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Reads the notfound_ flag that markNotFound writes in the same preferences file; the flag
     * defaults to false.
     */
    private boolean isNotFound(String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences preferences
                    = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                                           Context.MODE_PRIVATE);

            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Selects the cache map for {@code currentFilename}. The previously selected map is kept
     * under its file name and saved first; if no file was selected yet, the active map is
     * adopted for the new file and merged into its loaded map.
     *
     * @param currentFilename
     *         The filename to be selected.
     */
    public final void setCurrentFile(String currentFilename) {
        // Example: with no file selected, setCurrentFile("a") adopts the active map as a's map and
        // starts loading a. A later setCurrentFile("b") registers that map under a, saves it, then
        // selects b. If b is registered, its map becomes active; otherwise a fresh map is created
        // and b is loaded. With a null active map, the map is selected without a save.
        if (currentFilename.length() > 0) {
            if (cache != null) {
                if (currentFilename.equals(this.currentFilename)) {
                    // Already there.
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    // Keep the active map under the old file name and save it:
                    putCacheMap(this.currentFilename, cache);
                    saveCache(this.currentFilename);
                } else {
                    selectCache(currentFilename, true);
                    return;
                }
            }
            selectCache(currentFilename, false);
        }
    }

    /**
     * The five downloader actions are checked in separate if blocks, and an intent matches at most
     * one of them. Events for another cache file still update the active map when it already holds
     * the URI, as isCached decides.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String receivedFilename =
                    intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file tagged onto the download by requestDownload, or by
            // cancelDownload, with the file that is current now.
            boolean isCurrentChannel
                    = receivedFilename != null && receivedFilename.equals(currentFilename);

            // Re-adding the URI here covers downloads this instance did not start itself, so their
            // later CANCELLED or ERROR can still release the count.
            if ("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentChannel || cache.isCached(fromUri))) {
                    String path = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH");

                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // For a download of the current file, or of a URI the active map holds, the item is
            // marked saved and DOWNLOADED, the autoplay intent is sent, the URI leaves the pending
            // set and the count is released.
            if ("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentChannel || cache.isCached(fromUri)) {
                        // Save the download info for fromUri using the specified path:
                        String path = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH");

                        cache.setItemSaved(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // A PendingIntent cancelled by its creator throws CanceledException, which
                        // is ignored, so the download still completes normally.
                        if (intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // Do nothing
                                }
                            }
                        }

                        // This must be read before the URI is removed from pendingDownloads below;
                        // reading it afterwards would always yield false for a non-current file.
                        boolean pendingDownload =
                                isCurrentChannel || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // When the last counted download ends, the active map is saved first and
                        // the notification removed second. The status changes above have already
                        // stamped lastChangeTime, so saveIfChanged normally starts a save.
                        if (pendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every download of a non-current file, even after the block above
                    // has updated the active map. It hands the result to AudioCacheUpdater with
                    // all original extras plus the cache file name, the key and the path.
                    if (!isCurrentChannel) {
                        String path = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH");

                        if (receivedFilename != null && !receivedFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // The download belongs to another cache file; let the updater
                            // record it there.
                            Intent updaterIntent =
                                    new Intent("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUDIO_CACHE_FILENAME",
                                                   receivedFilename);
                            updaterIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.PATH", path);
                            // Started in the foreground, like the saver, so it can run while the
                            // app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Updates the progress bar only. The count and item status are untouched, so a lost
            // PROGRESS broadcast changes nothing but the display.
            if ("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentChannel || cache.isCached(fromUri))) {
                    long bytesDownloaded =
                            intent.getLongExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.TO_PATH");
                    String filename = "";

                    // The shown name is the part after the last '/' or, failing that, the last
                    // '\\'. For example, /data/files/track.mp3 gives track.mp3, while a path with
                    // neither separator is used whole.
                    if (path != null) {
                        filename = path;
                        int i = path.lastIndexOf('/');

                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = path.substring(i + 1);
                        }
                    }
                    // Show the progress in the download notification.

                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                            ;
                    Notification notification = builder.build();

                    // Notifying with the foreground notification's id updates it in place rather
                    // than posting a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The item is marked CANCELLED. The count is released only for the current file or a
            // URI still pending, which keeps a download from being released twice.
            if ("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentChannel || cache.isCached(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentChannel || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty downloader message is forwarded without a FILE extra. Otherwise
            // broadcastError sends a generic error with an empty FILE. The count is then released
            // as for CANCELLED.
            if ("com.example.dj_feeling_good_remix_offline_playstore.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentChannel || cache.isCached(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage =
                            intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentChannel || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast whose file name differs from savingFilename. All three outcomes
     * clear the guard and then start any load queued while the save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String savedFilename;

            if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                savedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // The only place lastSaveTime moves, so hasUnsavedChanges stays true until a
                    // save is confirmed here.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME", savedFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the file queued while saving.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the next saveIfChanged tries
                // again.
                savedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported with a generic error and also leaves lastSaveTime
                // unchanged.
                savedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two modes, chosen by the MERGE_AND_DELETE extra. Preloads started by preloadFile
     * merge into the active map, while normal loads finish a setCurrentFile switch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadedFilename;

            if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                loadedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // Example: with b current and a preloaded, a's loaded map L receives the
                    // active map's entries and becomes the active map, registered under b. The
                    // file a is then deleted from the app's files directory, marked not found, and
                    // dropped from the registry.
                    if (intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (loadedFilename.length() > 0
                                && !loadedFilename.equals(currentFilename)) {
                            // Requires the loaded map to be registered under its file name. If it
                            // is not, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap loadedCache = getCacheMap(loadedFilename);

                            if (loadedCache != null) {
                                loadedCache.cacheListener = cacheListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                // When no file is current, putCacheMap ignores the empty name, so
                                // the merged map is active but not registered.
                                putCacheMap(currentFilename, cache);
                                // Now, delete loadedFilename:
                                File file = getFileStreamPath(loadedFilename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean succeeded) {
                                                    // Do nothing
                                                }
                                            });

                                    // The deletion result is ignored. The not-found mark below is
                                    // what stops further preloads of this file.
                                    fileDeleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // A load result for a file that is no longer current is dropped, and
                        // loadingFilename keeps that name.
                        if (loadedFilename.equals(currentFilename)) {
                            // With load true, selectCache finds the registered map, merges the
                            // active map into it, and makes it active.
                            selectCache(loadedFilename, true);
                            if (loadedFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation for the guarded file is reported and clears the guard.
                loadedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");

                if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadedFilename);
                    loadingFilename = "";
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing preload file is remembered so that preloadFile will skip it. A missing
                // normal load is reported as a generic error.
                loadedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge-and-delete preloads are dropped without a broadcast.
                loadedFilename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.MERGE_AND_DELETE", false)) {
                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that FileDownloaderReceiver passed to AudioCacheUpdater because they
     * belonged to another cache file. The count is released here only while the key is still
     * pending, which means the DOWNLOADED handler did not already release it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY", false);

                    // The autoplay extras come from the original download intent, which
                    // FileDownloaderReceiver copied into the updater intent.
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // Do nothing
                            }
                        }
                    }

                    // Whether or not the key was pending, clients receive DOWNLOADED with the key
                    // and path. Only pending keys also release the count and may trigger the final
                    // save.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An updater cancellation only releases a pending key's count; no client broadcast
                // is sent.
                key = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.dj_feeling_good_remix_offline_playstore.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: the count is released and
                // nothing is broadcast.
                key = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
