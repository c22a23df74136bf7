/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each result to in-process receivers through LocalBroadcastManager
 * broadcasts. Every status change is written both to a volatile field and to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving checks read the last
 * persisted state without binding to the service. The static currentPlaylist links the actions: a
 * successful load or setCurrentPlaylist sets it, and expand and save then work on it. Cancel
 * intents are handled on the main thread in onStartCommand, which sets flags and cancels the
 * loader or expander that the worker thread is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1590573558_5e01331898_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public Audioplayer_1590573558_5e01331898_PlaylistManager() {
		// Sets the name of the worker thread that onHandleIntent runs on.
		super("Audioplayer_1590573558_5e01331898_PlaylistManager");
	}

	private static final String PACKAGE_PREFIX = "com.elvovex.dj_feeling_good_remix_offline_playstore";
	private static final String PLAYLIST_MANAGER = "Audioplayer_1590573558_5e01331898.PlaylistManager";
	/**
	 * Name of the SharedPreferences file that setStatus writes and getStatus reads.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER;
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.extra.";

	/**
	 * Set to true in onStartCommand on the main thread when a cancel intent arrives, and read by
	 * the worker thread; volatile makes the write visible across the two threads.
	 */
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the task
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// this will contain the current playlist from the latest media it was last loaded.
	// NOTE: it is a static field so it will persist even when this service actually dies
	private static Playlist currentPlaylist;
	
    /**
     * Assigned in onCreate, which IntentService runs before any onHandleIntent call, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;
	
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String STATUS = "STATUS";
    /**
     * 24 hours in milliseconds; applies only when a load intent carries no MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Reads the persisted status so that other components can query it. Returns UNKNOWN when the
     * key is absent; valueOf throws IllegalArgumentException if the stored text does not name a
     * LoadStatus constant.
     */
    static LoadStatus getStatus(ContextWrapper cw) {
		LoadStatus ret = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
				  PREFERENCES_NAME, 
				  Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS)) {
				String statusName = prefs.getString(STATUS, LoadStatus.UNKNOWN.name());
				ret = LoadStatus.valueOf(statusName);
			}
		}
		return ret;
	}
	
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".action.CANCEL";


    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".broadcast.ERROR";

	/**
	 * Creates an intent that makes this service load the playlist stored in the given file.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590573558_5e01331898_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so intents built here load the
        // file however old it is.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        if(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING )
            return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        if(status == LoadStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSaving(ContextWrapper cw) {
        LoadStatus status = getStatus(cw);
        if(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING)
            return true;
        return false;
    }

    public static String getPrefix() {
        return PACKAGE_PREFIX + "." + PLAYLIST_MANAGER + ".";
    }

    /**
     * Lets other code supply the playlist that the expand and save actions work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1590573558_5e01331898_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Reads the header first and compares its saved time with the current time before reading the
     * body. Example: with maxAge 86400000 and a file saved 25 hours ago, the age is 90000000,
     * which is greater than maxAge, so the status becomes STALE and the method returns null. A
     * negative age, when the saved time is later than now, is also treated as stale unless maxAge
     * is 0 or less. The method returns null on every path except FRESH.
     */
    private Playlist loadPlaylist(String playlist_filename, long maxAgeMillisecs) {
        Playlist ret = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long curTime = System.currentTimeMillis();
                loader.readHeader(this, playlist_filename);
                // If the header read was cancelled or failed, no status is set here, so it stays
                // LOADING; onHandleIntent then checks loader.isCancelled to tell a cancel from a
                // failure.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long playlistAge = curTime - loader.savedTime;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        ret = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
    	return ret;
    }

	/**
	 * Updates the field before the preferences, and callers set the status before broadcasting, so
	 * broadcastError reports the new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				  PREFERENCES_NAME, 
				  Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus in another
				// component sees the new status by the time the matching broadcast arrives.
				ed.commit();
			}
		}
	}


    /**
     * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING. On
     * success it broadcasts PLAYLIST_SAVED and returns early, so the error lines below run only
     * for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String playlist_filename) {
        if( playlist != null && playlist_filename != null && !"".equals(playlist_filename)) {
            setStatus(LoadStatus.SAVING);
            // Now save to new file
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlist_filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(playlist_filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(playlist_filename, null);
    }

    /**
     * Null arguments are left out of the intent, so receivers must allow for a missing filename or
     * id.
     */
    private void broadcastError(String playlist_filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(playlist_filename != null)
            broadcast.putExtra(FILENAME, playlist_filename);
        if(playlist_id != null)
            broadcast.putExtra(PLAYLIST_ID, playlist_id);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String playlist_filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(FILENAME, playlist_filename);

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only to receivers registered in this app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
	public void onDestroy() {
        // Gives a reading or writing loader the STOPPED cancel reason unless the status is SAVING,
        // so this line does not mark a loader that is saving.
        if (status != LoadStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	/**
	 * This is called on the worker thread (it is called after onCreate() method)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService queues intents and passes them here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename still
                // moves through LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);

                final String playlist_filename = intent.getStringExtra(FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlist_filename != null && !"".equals(playlist_filename)) {
                    final Playlist playlist = loadPlaylist(playlist_filename, maxAgeMillisecs);

                    // Did it fail from external forces?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The expander test can also match an expander left in the field by an
                        // earlier, cancelled expand request.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(playlist_filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is assigned before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME, playlist_filename);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the header read failed without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(FILENAME, playlist_filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the FILENAME extra is null or empty.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(playlist_filename, null);
                }

			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // Expanding needs a playlist already set by an earlier load or by
                // setCurrentPlaylist; otherwise the error broadcast carries neither a filename nor
                // an id.
                if(playlist == null ) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // A missing extra leaves 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String playlist_filename = intent.getStringExtra(FILENAME);

                    // An empty filename turns the save off. A missing filename gives null, which
                    // passes this check, so savePlaylist later rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlist_filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist expanded_playlist = null;

                    // Checks for a cancel that arrived before expansion starts; returning here
                    // means the expander is never created.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies album-level metadata from the source playlist so the
                                // expanded playlist keeps it.
                                expander.artist = playlist.artist;
                                expander.category = playlist.category;
                                expander.album = playlist.album;
                                expander.compilation = playlist.compilation;

                                expanded_playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel issued while expand or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded_playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced with it only below.
                        AudioService.onPlaylistExpanded(expanded_playlist);

                        if (expanded_playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded_playlist;
                            broadcast.putExtra(PLAYLIST_ID, expanded_playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Runs only after EXPANDED has been broadcast; savePlaylist then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded_playlist, playlist_filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself and
                // turns a null playlist into ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String playlist_filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, playlist_filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
			}
		}
	} 

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker thread is still busy with
	 * an earlier intent instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			if(intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if(loader != null)
    					loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.STOPPED;
                    if(expander != null)
                        expander.cancel();
					// Stops the service, which leads to onDestroy; onDestroy checks the loader and
					// expander again.
					stopSelf();
				}
			}		
			// The cancel intent is still handed to the superclass, which queues it, and
			// onHandleIntent ignores it when it reaches the front.
			return super.onStartCommand(intent, flags, startId);
	}	

}
