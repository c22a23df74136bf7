/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a playlist from string-array resources on top of the current one,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so other components can follow progress
 * through readStatus and its helpers. Each outcome is announced by a local broadcast whose action
 * starts with getActionPrefix. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it flags the loader and expander that onHandleIntent is using.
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

public class Audioplayer_1590573200_f57eb7c922_PlaylistManager extends IntentService {

    /*
     * Static members
     */

    private static final String PREFIX = "com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573200_f57eb7c922.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Reads the status last committed under key STATUS in the preferences file named PREFIX, and
     * returns UNKNOWN when none is stored. saveStatus stores only name(), so valueOf maps the text
     * back to the same constant.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as both loading and saving. With status EXPANDING, isLoading, isSaving
        // and isExpanding all return true, while LOADING makes only isLoading true.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Most recently loaded or expanded playlist, shared with the activities
    private static Playlist currentPlaylist;

    /**
     * The broadcast methods set this before sending, so a receiver that calls getCurrentPlaylist
     * sees the playlist the broadcast names.
     */
    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static final void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /*
     * Members
     */

    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread and replaces loader and expander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class. Later LOAD and EXPAND
     * intents handled by the same instance therefore end as cancelled.
     */
    private volatile boolean cancelled;

    /*
     * Public methods
     */

    public Audioplayer_1590573200_f57eb7c922_PlaylistManager() {
        super(Audioplayer_1590573200_f57eb7c922_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast method can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked
        // cancelled. The expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which IntentService can pass after a restart, does nothing.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisec);
                    // An expander left over from an earlier EXPAND still counts here. Once it is
                    // cancelled, loads handled afterwards by this instance also end as
                    // CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(pl == null)  {
                        // With no cancel and no playlist, the status extra carries the reason set
                        // in loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the header read failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        broadcastPlaylistLoaded(pl, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the checks below work on one playlist even if
                // currentPlaylist is replaced in the meantime.
                Playlist current = currentPlaylist;
                if(current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistID = current.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array. All four ids are
                    // therefore needed for the expand to reach build.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set, savePlaylist later
                    // ends in ERROR_SAVING. An empty filename turns saving off.
                    boolean saveToFile = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel seen before the work starts returns without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.creator = current.creator;
                                expander.settings = current.settings;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This runs before the result check, so a cancel during expand or build
                    // takes precedence over a built playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. It becomes current in
                        // broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveToFile) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist set
                // ERROR_SAVING and broadcast an error.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while onHandleIntent is still busy. The queued CANCEL later reaches
        // onHandleIntent and does nothing there.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * IPC
     */

    static final Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this
        // intent is never STALE.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590573200_f57eb7c922_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /*
     * Private methods
     */

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as setStatus returns.
        saveStatus("STATUS", status);
    }

    /**
     * Sends the current status. The filename and playlist id are added only when non-null, so
     * receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String currentPlaylistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(currentPlaylistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns null unless the file loads without cancel or failure and is fresh enough. The age is
     * now minus loader.savedTime. With maxAge 86400000 and an age of 90000000, the result is
     * STALE. A future saved time, giving a negative age, is also STALE. A maxAge of 0 or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist pl = null;
        // Kept in the field so a CANCEL or onDestroy can mark it while reading is in progress.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the header is read, so the time spent reading does not add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisec = currentTimeMillis - loader.savedTime;
                    if(maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after readPlaylist returns. An IOException from it
                        // skips FRESH and leads to ERROR_LOADING instead.
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        if(pl != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(pl);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        if(pl != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(pl);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        if(pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps pl. A later CANCEL sets the cancel
            // reason on this save loader, while onDestroy leaves it alone as long as the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and the saved broadcast follow only a save that returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

}
