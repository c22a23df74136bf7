/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to local broadcast receivers. Every status change goes through
 * setStatus, which keeps the status in a volatile field for this instance and in shared
 * preferences, so the static readStatus helpers can query it without a service instance. The
 * playlist lives in a static field that a successful load or expand broadcast replaces, and expand
 * and save read that field, so a load or a setLoadedPlaylist call must come first. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags the running job checks.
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

public class Audioplayer_1590573195_eedc3ea2ee_PlaylistManager extends IntentService {
	
	/**
	 * Action strings built from this prefix select the branch in onHandleIntent, and
	 * getActionPrefix exposes it; extras use a separate, shorter prefix.
	 */
	private static final String ACTION_PREFIX = 
			"com.elvovex.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573195_eedc3ea2ee.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = 
			"com.elvovex.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573195_eedc3ea2ee.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_PREFIX +"ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	private static final String EXTRA_PREFIX = 
			"com.elvovex.dj_feeling_good_remix_offline_playstore.PlaylistManager.";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_PLAYLIST_MANAGER = "com.elvovex.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573195_eedc3ea2ee.PlaylistManager";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * holds UNKNOWN until the first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load and each save creates a new loader, and each expand creates a new expander;
	 * onStartCommand and onDestroy reach both from the main thread to cancel a running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; setLoadedPlaylist and the loaded and expanded
	 * broadcasts set it, and expand, save and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Only a cancel intent in onStartCommand sets this, and only the load and expand branches
	 * check it.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590573195_eedc3ea2ee_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Reads the header first and reads the full playlist only when the header's saved time passes
	 * the age test; for a stale, missing or unreadable file it returns null and leaves the reason
	 * in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// This local hides the static field of the same name; broadcastPlaylistLoaded sets the
		// static copy later.
		Playlist loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if(loader != null){
			try {
				long timestamp = System.currentTimeMillis();
				loader.readHeader(this, filename);
				// If readHeader leaves the loader cancelled or still running, nothing more is
				// read, status stays as the caller set it, and the method returns null.
				if(!loader.isCancelled() && !loader.isRunning()){
					long age = timestamp - loader.savedTime;
					// && binds tighter than ||, so any maxAgeMillis <= 0 skips the age test.
					// Otherwise age must lie in [0, maxAgeMillis]. For example, with a max of
					// 86400000 ms, a file loaded 90000000 ms ago is STALE. A negative age, where
					// savedTime is after now, is also STALE.
					if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis){
						loadedPlaylist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} 
			} catch(FileNotFoundException e){
				// A missing file is reported as NOT_FOUND rather than as an error; any other IO
				// failure becomes ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1590573195_eedc3ea2ee_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename){
		
		if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		// SAVING must be set before the write starts, because onDestroy leaves the loader alone
		// only while status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces this.loader, so a cancel intent that arrives during the write sets the
		// cancel reason on this writer.
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if(loader != null){
			try {
				loader.save(this, playlistFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		} 
	}
	
	/**
	 * Keeps the in-memory and the persisted status in step; the status field is assigned nowhere
	 * else.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * writes the status to shared preferences, where readStatus can read it.
	 */
	private void writeStatus(String key, PlaylistStatus newStatus){
		
		// commit writes synchronously, so the value is stored before setStatus returns and a
		// following readStatus sees it.
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 
				Context.MODE_PRIVATE);
		
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null){
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so a receiver can tell which step failed; the filename and
	 * the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null ){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} 
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise valueOf maps the stored name
	 * back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	
	/**
	 * These checks read the persisted status, so any component with a context can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1590573195_eedc3ea2ee_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1590573195_eedc3ea2ee_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Set here because every broadcast helper uses it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		
		// A loader gets a cancel reason only while it is reading or writing, and an expander is
		// cancelled only while it is running or pending.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())){
			/*
			 * the loader is not cancelled while a save is in progress.
			 */
			loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null){
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)){
				// LOADING is stored before the filename check, so even a rejected request passes
				// through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age is 86400000 ms, which is one day;
				// createLoadIntent sends 0, which turns the age test off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation takes precedence over the result: a playlist that was read in full
				// is still reported as CANCELLED_LOADING if a cancel arrived in the meantime.
				if(cancelled || loader != null && loader.isCancelled() || 
						expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if(loadedPlaylist != null){
					
					broadcastPlaylistLoaded(filename, loadedPlaylist);
				} else {
					// A null result without cancellation means STALE, NOT_FOUND, ERROR_LOADING, or
					// a header read that stopped early; the status name in the broadcast tells
					// receivers which one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the static playlist from an earlier load; if there is none,
				// it fails at once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				
				// Each array id falls back to 0 when its extra is missing, and each is passed to
				// getStringArray unchanged.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test, so with the save flag set, savePlaylist later
				// rejects it and the status ends as ERROR_SAVING.
				boolean save = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// check for cancellation
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} 

				// expand the loaded playlist with the string arrays from the resources
				Resources resources = getResources();

				if(resources != null){
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if(this.expander != null){

						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						
						// The expander starts from the loaded playlist's description, tracks,
						// track type and extra; expand then receives the four arrays, and build
						// produces the new playlist.
						expander.description = playlist.description;
						expander.tracks = playlist.tracks;
						expander.trackType = playlist.trackType;
						expander.extra = playlist.extra;
						
						expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}

				// check for cancellation
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// On success the steps run in this order: status EXPANDED, AudioService notified,
				// the broadcast that also replaces the static playlist, then the optional save,
				// whose outcome becomes the final status.
				if(expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);

					if(save && expandedPlaylist != null){
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds; savePlaylist sets SAVING again
				// and rejects a null playlist.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if(ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist){

		if(playlist != null){


			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what makes it available to later expand and save
			// intents.
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist){
		if(playlist != null ){

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one, so a later save writes the expanded
			// version.
			loadedPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
	 * still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null){
			final String action = intent.getAction();


			if(ACTION_CANCEL.equals(action)){

				cancelled = true;

				if(loader != null){
					loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
				
				if(expander != null){
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels again any loader or expander that is
				// still reading, writing, running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
