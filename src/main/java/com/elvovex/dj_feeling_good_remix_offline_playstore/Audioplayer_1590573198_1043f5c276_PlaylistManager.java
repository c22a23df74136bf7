/*
 * Runs playlist work on the IntentService worker thread. Load requests read a saved playlist file
 * and check its age. Expand requests rebuild the shared static current playlist from four
 * string-array resources, and save requests write it to a file. Each step records a LoadStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static helpers. Results go out as local broadcasts carrying filename, playlist id or status
 * name. Cancel requests are caught in onStartCommand on the main thread, which sets a flag and
 * cancels the active loader and expander; the worker checks these after each long step.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590573198_1043f5c276_PlaylistManager extends IntentService {

    /**
     * Shared by all four actions and, through BROADCAST_PREFIX, by every broadcast action;
     * getActionPrefix exposes it to other classes.
     */
    private static final String ACTION_PREFIX = "com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573198_1043f5c276.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Name of the preferences file that holds the last status.
     */
    private static final String PREFERENCES_NAME = "com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573198_1043f5c276.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Extra keys use their own prefix, distinct from actions and broadcasts, so new keys must be
     * built from EXTRA_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum age of a saved playlist when a load request gives none: one day.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Set once a cancel request has arrived.
     */
    private volatile boolean cancelled;

    /**
     * Current loader; may be null.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Current expander; may be null.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Current status.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Current playlist, or null.
     */
    private static Playlist currentPlaylist;


    /**
     * Playlist loaded. Extras: FILENAME, PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    /**
     * Playlist not loaded. Extras: STATUS, FILENAME
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";

    /**
     * Playlist expanded. Extras: PLAYLIST_ID
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    /**
     * Playlist saved. Extras: FILENAME
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";

    /**
     * An error occurred. Extras: FILENAME, PLAYLIST_ID, STATUS
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590573198_1043f5c276_PlaylistManager() {
        super("Audioplayer_1590573198_1043f5c276_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the given file, with no
     * limit on the age of the saved playlist.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String filename) {
        // An explicit component intent, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590573198_1043f5c276_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which tests only limits above 0; a load
        // intent lacking this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Overridden to handle intents.
     *
     * @param intent Action.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                Audioplayer_1590573198_1043f5c276_PlaylistManager.MAX_AGE_MILLISECS_DEFAULT);
                // A null name sends the error without a FILENAME extra, while an empty one sends
                // it with the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);


                // After the load returns, a flag set by onStartCommand, a loader still reporting
                // running, or a cancelled expander turns the result into CANCELLED_LOADING; any
                // loaded playlist is dropped and does not become current.
                if (cancelled || this.loader != null && this.loader.isRunning() ||
                        this.expander != null && this.expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING if the loader stopped after readHeader; receivers read it from the
                // STATUS extra.
                if (playlist == null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(resultIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful, uncancelled load, and
                    // later expand and save requests act on it.
                    currentPlaylist = playlist;

                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist.

                setStatus(LoadStatus.EXPANDING);

                // Expanding needs an earlier load or setCurrentPlaylist; without one, the error
                // broadcast carries neither filename nor playlist id.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = original.id;

                // A missing resource-id extra leaves 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int defaultId = 0;

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, defaultId);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultId);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                defaultId);
                final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultId);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set true and a
                // non-empty filename; a null filename passes this test and then ends in
                // savePlaylist as ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // Checked before any resource is read, so a cancel that has already arrived skips
                // the expansion entirely.
                if (cancelled) {

                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;

                } else if (original != null) {

                    final Resources res = getResources();

                    if (res != null) {

                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);


                        if (expander != null) {

                            final String[] files =
                                    res.getStringArray(filesResId);
                            final String[] titles =
                                    res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] types =
                                    res.getStringArray(typesResId);

                            // The expander carries over the original's source, tracks, files and
                            // metadata before the four arrays are passed to expand.
                            expander.source =
                                    original.source;
                            expander.tracks =
                                    original.tracks;
                            expander.files =
                                    original.files;
                            expander.extra =
                                    original.metadata;

                            playlist =
                                    expander.expand(files, titles,
                                            descriptions, types)
                                            .build();

                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                } else {
                    playlist = null;
                }

                // A cancel during expand overrides the built playlist: it is dropped and the
                // current playlist stays the original.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {

                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }

                    // Save runs only after the expanded playlist is current and broadcast, and its
                    // outcome arrives as a separate SAVED or ERROR broadcast.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Reached when getResources returned null.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist.

                setStatus(LoadStatus.SAVING);

                // Saves whatever the last load, expand or setCurrentPlaylist left; savePlaylist
                // reports ERROR_SAVING if that is null.
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().

            }

        }
    }

    /**
     * Loads a playlist from the given file.
     * <p>
     * Updates the load status.
     *
     * @param filename      File to load from.
     * @param maxAgeMillis  Maximum age of a saved playlist, in milliseconds; 0 or
     *                      less for no limit.
     * @return Playlist, or null on failure to load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Starts null, so every early exit and caught exception returns null and leaves the status
        // to tell why.
        Playlist playlist = null;

        // A fresh loader per call, stored in the field so a cancel from onStartCommand reaches the
        // load in progress.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // Taken before the header is read, so the age is measured from the start of this
                // call.
                final long now = System.currentTimeMillis();

                this.loader.readHeader(this, filename);

                // If readHeader leaves the loader running or cancelled, nothing more is read and
                // null returns with status still LOADING.
                if (!this.loader.isRunning() && !this.loader.isCancelled()) {

                    // Example: a limit of 86400000 and a file saved 90000000 ms ago gives an age
                    // above the limit, so STALE and null; a savedTime later than now gives a
                    // negative age, also STALE; a limit of 0 skips both tests.
                    final long age = now - this.loader.savedTime;

                    if (maxAgeMillis > 0L &&
                            (age < 0L || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }

                    playlist = this.loader.readPlaylist(this);

                    setStatus(LoadStatus.FRESH);

                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can hear of a playlist whose load then ends as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it is caught first to get its own
                // NOT_FOUND status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * @param context A context.
     * @return Last saved status of this service. No guarantee exists as
     * to whether it is the current status.
     */
    static LoadStatus getStatus(final ContextWrapper context) {
        // Stays UNKNOWN when no status was ever stored.
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences prefs = context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            final String statusName =
                    prefs.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no LoadStatus
            // constant.
            status = LoadStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other classes replace the shared playlist that expand and save requests read.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1590573198_1043f5c276_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(LoadStatus.SAVING);

            // The field now holds a saving loader, which onDestroy leaves alone while status is
            // SAVING.
            this.loader =
                    new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);

                setStatus(LoadStatus.SAVED);

                broadcastSaved(filename);

                // Returning skips the shared failure path below, which an IOException reaches
                // after its stack trace is printed.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field first, then preferences; commit writes synchronously, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(
                BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(resultIntent);
    }

    private void putStatus(String key, LoadStatus status) {
        final SharedPreferences prefs = this
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is always set, from the status at send time; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent, so every broadcast path
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so they need no service instance but
     * can report a state left behind, such as LOADING if the process ends during a load.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a read or write outside SAVING is marked
        // cancelled.
        if (this.status != LoadStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isReading() || this.loader.isWriting()) {
                    this.loader.cancelReason =
                            Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isFinished()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is acted on here, before it reaches the worker queue.
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // the worker is still busy with an earlier request.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared in this instance, so any later load or expand it handles ends as
                // cancelled.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelReason =
                            Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that remains.
                this.stopSelf();
            }
        }
        // super queues every intent, including the cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
