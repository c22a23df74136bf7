/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Progress
 * is kept both in the status field and in private SharedPreferences under STATUS, so other
 * components can poll it through readStatus and its helpers without binding. The current playlist
 * lives in the static loadedPlaylist: LOAD fills it, EXPAND reads and replaces it, and SAVE writes
 * it out, so EXPAND and SAVE need a prior successful LOAD or a setLoadedPlaylist call. CANCEL is
 * acted on in onStartCommand on the main thread, which sets volatile flags that the worker checks.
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

public class Audioplayer_1590573202_aea76856ce_PlaylistManager extends IntentService 
{
	/**
	 * loadPlaylist and savePlaylist each replace this with a new loader. onDestroy and
	 * onStartCommand read it from the main thread while the worker writes it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistExpander	expander;
	
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled. SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	public static String getPreferencesName() 
	{
		// Must match the name readStatus and saveStatus pass to getSharedPreferences, or callers
		// opening this name will not find the STATUS key.
		return "com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager";
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus receivedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager",Context.MODE_PRIVATE);
		
		if(null!=settings) 
		{
			if(settings.contains("STATUS")) 
			{
				// The stored string must be a PlaylistStatus constant name, as saveStatus writes
				// it, because valueOf throws for any other name.
				receivedStatus = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return receivedStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return (PlaylistStatus.EXPANDING==readStatus(contextWrapper));
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) 
	{
		// EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request
		// can end with a save.
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return ((PlaylistStatus.LOADING==currentStatus)||
				(PlaylistStatus.EXPANDING==currentStatus));
	}		
	
	static boolean isSaving(ContextWrapper contextWrapper) 
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return ((PlaylistStatus.SAVING==currentStatus)||
				(PlaylistStatus.EXPANDING==currentStatus));
	}		
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static Intent createLoadIntent(Context context,String filename)
	{
	    // Explicit intent aimed at this service class, with the same action string that
	    // onHandleIntent compares against.
	    final Intent intent = new Intent("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.LOAD",null,context, Audioplayer_1590573202_aea76856ce_PlaylistManager.class);
	    
	    intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME",filename);
	    // A max age of 0 turns off the staleness test, because loadPlaylist only compares ages
	    // when maxAgeMillis > 0.
	    intent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.MAX_AGE_MILLISECS",0L);
	    
	    return intent;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus("STATUS",status);
	}
	
	private void saveStatus(String name, PlaylistStatus value)
	{
	    SharedPreferences settings = getSharedPreferences("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager",Context.MODE_PRIVATE);
	    
	    if(null!=settings)
	    {
	    	SharedPreferences.Editor editor = settings.edit();
	    	
	    	if(null!=editor)
	    	{
	    		editor.putString(name, value.name());
	    		// commit writes synchronously, so a readStatus call made after setStatus returns
	    		// already sees the new value.
	    		editor.commit();
	    	}
	    }
	}
	
	public Audioplayer_1590573202_aea76856ce_PlaylistManager() 
	{
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1590573202_aea76856ce_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		// Broadcasts sent through this manager reach only receivers registered with
		// LocalBroadcastManager in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels the loader by setting its cancelReason, but never while SAVING, so a save in
		// progress is left to finish.
		if((status!=PlaylistStatus.SAVING)&&(null!=loader)&&(loader.isReading()||loader.isWriting())) 
		{
			loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED; 	
		}

		if((null!=expander)&&(expander.isStarted()||expander.isRunning())) 
		{
			expander.cancel(); 	
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if(intent!=null) 
	    {
	        final String action = intent.getAction();
	        
	        if(("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.LOAD").equals(action)) 
	        {
	         	// Flow: LOADING, then loadPlaylist, then a cancellation check, then
	         	// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	         	setStatus(PlaylistStatus.LOADING);
	        	
	            Playlist newPlaylist = null;
	        	
	            final String filename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME");
	            
	        	// default to 1 day old (in milliseconds)
	        	long maxAgeMillis = intent.getLongExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.MAX_AGE_MILLISECS", 1000*60*60*24);
	            
	            // A null or empty filename fails at once. broadcastError leaves out the FILENAME
	            // extra only when the filename is null.
	            if((null==filename)||"".equals(filename)) 
	            {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename,null);
	            }
	            else 
	            {
	            	newPlaylist = loadPlaylist(filename,maxAgeMillis);
	            	
	            	// The expander field can still hold the expander from an earlier EXPAND in
	            	// this instance, so its cancelled state also ends this load as cancelled.
	            	if((cancelled)||
	            	   (null!=loader&&loader.isCancelled())||
	            	   (null!=expander&&expander.isCancelled())) 
	            	{ 
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename,null);
	        			
	            		return; 
	            	}
	            	
	            	if(null!=newPlaylist) 
	            	{
	            		if(null!=newPlaylist)
						{
							final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);        			
    						
				            // Set before the broadcast so that receivers calling getLoadedPlaylist
				            // get the new playlist.
				            loadedPlaylist = newPlaylist;
							
				            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME", filename);
				            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.PLAYLIST_ID", newPlaylist.id);	            	
				            
				            broadcastManager.sendBroadcast(broadcastIntent);	
						}
	            	}
	            	else 
	            	{	
	                    final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	            		// ERROR_LOADING, or still LOADING when the header read was cancelled or
	            		// failed.
	            		broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.STATUS",status.name());
			            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME", filename);
				        
				        broadcastManager.sendBroadcast(broadcastIntent);        			
	            	}
	            }
	        } 
	        else if(("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.EXPAND").equals(action)) 
	        {        
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist playlist = null;	        	
	        	
	        	// Snapshot of the static field, so the rest of this branch works on one playlist
	        	// even if setLoadedPlaylist runs meanwhile.
	        	final Playlist incompletePlaylist = loadedPlaylist;
	        	
	        	if(null==incompletePlaylist) 
	        	{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null,null);
        			return;
	        	}
	        	
		        // Each id must name a string-array resource, because getStringArray is called on
		        // all four ids and each defaults to 0 when its extra is missing.
		        final int filesResId  		     		= intent.getIntExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILES_RES_ID",0);
		        final int titlesResId  		     		= intent.getIntExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.TITLES_RES_ID",0);
		        final int descriptionsResId  		= intent.getIntExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.DESCRIPTIONS_RES_ID",0);
		        final int trackTypesResId  	    	= intent.getIntExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.TRACK_TYPES_RES_ID",0);
		        final String filename				 = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME");
		        // Saving after the expand needs the flag set and a filename other than "". A null
		        // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
		        final boolean saveAfterExpanding     = ((!"".equals(filename))&&intent.getBooleanExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.SAVE_AFTER_EXPANDING", false));
		        
	        	if(cancelled) 
	        	{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null,incompletePlaylist.id);
        			return;
	        	}
	        	else if(incompletePlaylist != null) 
	        	{	        		
	        		final Resources res = getResources();
	        		
	        		if(null!=res) 
	        		{
		        		// The new expander starts from the incomplete playlist's id and name, and
		        		// its author, genre, album and artwork are copied from it below.
		        		expander = new Playlist.PlaylistExpander(incompletePlaylist.id,incompletePlaylist.name);
		        		
		          		if(expander!=null) 
			    		{        			
		          			final String[] files 			= res.getStringArray(filesResId);
		          			final String[] titles 			= res.getStringArray(titlesResId);
		          			final String[] descriptions 	= res.getStringArray(descriptionsResId);        			
		        			final String[] trackTypes		= res.getStringArray(trackTypesResId);
		        				        			
		        			expander.author 	= incompletePlaylist.author;
		        			expander.genre 	= incompletePlaylist.genre;
		        			expander.album = incompletePlaylist.album;
		        			expander.artwork 	= incompletePlaylist.artwork;
		        			
			        		// Builds the full playlist from four parallel resource arrays. A null
			        		// result is reported as ERROR_EXPANDING.
			        		playlist = expander.expand(
			        				files,
			        				titles,
			        				descriptions,
			        				trackTypes).build();
			    		}								
		        	} 	        		
	        	}
	        	
	        	// A cancel that arrives during expand wins over any playlist that was built.
	        	if(null!=expander&&expander.isCancelled()) 
	            { 
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null,incompletePlaylist.id);
	        		return; 
	            }
	    		else 
	    		{
	    	    	if(null!=playlist)
	    	    	{
	        			setStatus(PlaylistStatus.EXPANDED);
	    					
						broadcastPlaylistExpanded(incompletePlaylist,playlist);
		            
			            if(saveAfterExpanding) 
			            {
			            	// Runs after the EXPANDED broadcast, so listeners see status move from
			            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			            	savePlaylist(playlist,filename);
			            }           
	    	    	}
	    	    	else
	    	    	{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null,incompletePlaylist.id);
	    	    	}
	        	}
	        }
	        else if(("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.SAVE").equals(action)) 
	        {
	         	setStatus(PlaylistStatus.SAVING);
	        	
	          	final String filename = intent.getStringExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME");	        	

	          	// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
	          	savePlaylist(loadedPlaylist,filename);
	        }
	        else if(("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.CANCEL").equals(action)) 
	        {
	        	// handled in onStartCommand
	        }	        
	    }
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if(null!=intent) 
        {
            final String action = intent.getAction();

            if(("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".action.CANCEL").equals(action)) 
            {
   		     	 // onStartCommand runs on the main thread before the intent is queued, so this
   		     	 // flag reaches a handler that is already running.
   		     	 cancelled = true;
   		     	 
   		     	 if(null!=loader) 
   		     	 {
   		     		 loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
   		     	 }
    			 
   		     	 if(null!=expander) 
   		     	 {
   		     		 expander.cancel();
   		     	 }  		     	 
    			 
    		     // stopSelf leads to onDestroy, which cancels any loader or expander that is still
    		     // active.
    		     stopSelf();   		     
            }
        }
        
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;		

     	loader = new Playlist.PlaylistLoader();
 		
     	if(null!=loader) 
		{
 	        try 
 	        {
 	        	long currentTimeMillis = System.currentTimeMillis();
 	        	
 	        	loader.readHeader(this,filename);
 				
 		     	// A cancelled or failed header read leaves the status at LOADING and returns null.
 		     	if(loader.isCancelled()||loader.hasFailed()) 
 		     	{   	        	
 				}
 		     	else if(maxAgeMillis>0&&
 		     		  ((currentTimeMillis-loader.savedTime)<0||
 		    		   (currentTimeMillis-loader.savedTime)>maxAgeMillis))
 		     	{
	     			setStatus(PlaylistStatus.STALE);	
 		     	}
 		     	else
 		    	{
 					newPlaylist = loader.readPlaylist(this);
 					
	     			setStatus(PlaylistStatus.FRESH);
 					
 					// AudioService receives the playlist before onHandleIntent stores it in
 					// loadedPlaylist and broadcasts it.
 					AudioService.onPlaylistLoaded(newPlaylist);
 		    	}
 	        }
 	        catch (FileNotFoundException e) 
 	        {
 	           setStatus(PlaylistStatus.NOT_FOUND);
 	        }
 	        catch (IOException e) 
 	        {
 	        	e.printStackTrace();
 	        	
 	           setStatus(PlaylistStatus.ERROR_LOADING);
 	        }     			
		}
     	
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if((null==playlist)||
		   (null==filename)||"".equals(filename)) 
		{
   			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}			   
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with a writing loader. onDestroy's SAVING test then keeps
			// it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(null!=loader) 
			{
		        try 
		        {
					loader.save(this,filename);
					
		   		    setStatus(PlaylistStatus.SAVED);
		   		    	
					broadcastSaved(filename);
		        }
		        catch (IOException e) 
		        {
		        	e.printStackTrace();
		        	
			   		 setStatus(PlaylistStatus.ERROR_SAVING);
					 broadcastError(filename,null);
		        }     			
			}
		}
	}
	
	private void broadcastSaved(String filename) 
	{
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);        			
	}
	
	/**
	 * STATUS always carries the current status. FILENAME and PLAYLIST_ID are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.STATUS",status.name());
        
        if(null!=filename) 
        {  
            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.FILENAME", filename);
        }
        
        if(null!=playlistId) 
        {  
            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastPlaylistExpanded(Playlist incompletePlaylist, Playlist playlist) 
	{
		// AudioService gets the expanded playlist, before loadedPlaylist is replaced with it.
		AudioService.onPlaylistExpanded(playlist);
		
		// loadedPlaylist changes only for a non-null playlist, although AudioService is told in
		// either case.
		if(null!=playlist) 
		{
			loadedPlaylist = playlist;
			
			final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager"+".broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager"+".extra.PLAYLIST_ID", playlist.id);
        
            broadcastManager.sendBroadcast(broadcastIntent);
		}
	}	
}
