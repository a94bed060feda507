/*
 * Runs as an IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker
 * thread, and keeps the resulting playlist in a static field that other code reads and writes
 * through getCurrentPlaylist and setCurrentPlaylist. LOAD fills that field from a file. EXPAND and
 * SAVE both read it, so a load or setCurrentPlaylist must come before them. Every step writes its
 * status to a volatile field and to shared preferences under "STATUS", which lets readStatus and
 * the is* helpers report progress from any context. Results go out as broadcasts that carry the
 * file name or playlist id. CANCEL is handled on the main thread in onStartCommand, and the worker
 * checks the flags that call sets once its load or expansion returns.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180369_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing here clears it, so it stays true for every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;
	/**
	 * Mirrors the persisted STATUS value; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name so receivers can tell why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * and EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    public Audio180369_PlaylistManager()
    {
        super("Audio180369_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the cache is young
     * enough; in every other case it returns null. If the loader is cancelled or fails without
     * throwing, the status stays at whatever the caller set, which is LOADING in onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheAgeMillis)
    {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
        	try
        	{
                long loadStartTime = System.currentTimeMillis();
    			this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                	// Age is measured from the load's start time. With the default one-day limit
                	// of 86,400,000 ms, a file stamped two days earlier gives 172,800,000, which
                	// is over the limit and so STALE. A negative age, meaning a timestamp in the
                	// future, also counts as stale whenever a limit is set.
                	long cacheAge = loadStartTime - this.loader.timestamp;
                	// A limit of zero or less turns the age check off, so any successfully loaded
                	// file counts as FRESH.
                	if ((maxCacheAgeMillis <= 0) || ((cacheAge >= 0) && (cacheAge <= maxCacheAgeMillis)))
                	{
                		playlist = this.loader.getPlaylist(this);
    					this.setStatus(PlaylistStatus.FRESH);
                	}
                	else
                		this.setStatus(PlaylistStatus.STALE);
                }
			}
        	catch (FileNotFoundException fnfe)
        	{
        		this.setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException ioe)
        	{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * can check progress; it returns UNKNOWN when nothing has been stored. valueOf throws if the
     * stored text is not a constant name, and only setStatus writes this key here.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences state = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager",MODE_PRIVATE);
    	if ((state != null) && state.contains("STATUS"))
    		status = PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, and an IOException all end in ERROR_SAVING plus
     * an error broadcast. Success sends PLAYLIST_SAVED and returns early so that the error path is
     * skipped.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	if ((playlist != null) && (fileName != null) && !("".equals(fileName)))
    	{
	    	this.setStatus(PlaylistStatus.SAVING);
	        this.loader = new Playlist.PlaylistLoader(playlist);
	        if (this.loader != null)
	        {
	        	try
	        	{
	                this.loader.save(this,fileName);
					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcast);
					
					return;
				}
	        	catch (IOException ioe)
	        	{
					ioe.printStackTrace();
				}
	        }
    	}
		
        this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
    }

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
    	SharedPreferences state = this.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager",MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as an extra, so callers must set the error status before they call
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    
    /**
     * A save in progress is left running. A pending or running load is marked CANCELLED, and a
     * live expansion is cancelled.
     */
    @Override
    public void onDestroy()
    {
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
    		this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
    		this.expander.cancel();
    	
    	super.onDestroy();
	}
    
    @Override
	protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.LOAD".equals(action))
            {
            	this.setStatus(PlaylistStatus.LOADING);

            	final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
            	// When the extra is absent, cached files older than one day are treated as stale.
            	long maxCacheAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
            	
            	if ((fileName != null) && !("".equals(fileName)))
                {
                	Playlist playlist = this.loadPlaylist(fileName,maxCacheAgeMillis);
                	
	                // Cancellation wins even if a playlist was loaded; the result is then dropped
	                // and CANCELLED_LOADING is reported.
	                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
	                {
		                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    this.broadcastError(fileName, null);
	                }
                	else
                	{
                		// A null result can mean STALE, NOT_FOUND, ERROR_LOADING, or a silent
                		// failure that left the status at LOADING. The NOT_LOADED broadcast
                		// carries that status so receivers can tell these apart.
                		if (playlist != null)
                		{
                			if (playlist != null)
                			{
		                		Intent broadcast = new Intent();
		                		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                		// The static field is set before the broadcast goes out, so
		                		// receivers that call getCurrentPlaylist get the new playlist.
		                		Audio180369_PlaylistManager.currentPlaylist = playlist;
		                		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",fileName);
		                		this.sendBroadcast(broadcast);
			                }
		        		}
		        		else
		        		{
	                		Intent broadcast = new Intent();
	                		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
	                		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",fileName);
	                		this.sendBroadcast(broadcast);
		        		}
		        	}
                }
                else
                {
	                // Reached when the FILENAME extra is missing or empty.
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.EXPAND".equals(action))
            {
	            this.setStatus(PlaylistStatus.EXPANDING);

            	// Takes a snapshot of the shared playlist; expansion works on this object even if
            	// the static field is replaced meanwhile.
            	final Playlist partialPlaylist = Audio180369_PlaylistManager.currentPlaylist;
            	Playlist expandedPlaylist = null;
            	
            	if (partialPlaylist != null)
            	{
	            	final String partialPlaylistId = partialPlaylist.id;
            	
	            	// Each resource id is 0 when its extra is absent.
	            	final int fileArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",0);
	            	final int titleArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",0);
	            	final int descriptionArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	            	final int trackTypeArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                
	            	final String saveFileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
	            	// A missing name is null, which passes this test; savePlaylist then rejects it
	            	// with ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	// Checked before any work begins, so a cancel that arrived earlier skips the
	            	// expansion entirely.
	            	if (this.cancelled)
	            	{
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, partialPlaylist.id);
	                    return;
	            	}
	            	else
	            	{
		            	if (partialPlaylist != null)
		            	{
		                	final Resources resources = this.getResources();
		                	if (resources != null)
		                	{
		                		this.expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
		                		if (this.expander != null)
		                		{
		                			final String[] fileArray = resources.getStringArray(fileArrayId);
		                			final String[] titleArray = resources.getStringArray(titleArrayId);
		                			final String[] descriptionArray = resources.getStringArray(descriptionArrayId);
		                			final String[] trackTypeArray = resources.getStringArray(trackTypeArrayId);
		                			
		                			// Copies the partial playlist's metadata onto the expander so
		                			// the expanded playlist keeps it.
		                			this.expander.status = partialPlaylist.status;
		                			this.expander.description = partialPlaylist.description;
		                			this.expander.author = partialPlaylist.author;
		                			this.expander.imageUrl = partialPlaylist.imageUrl;
                			
		                			expandedPlaylist = this.expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).getPlaylist();
		                		}
		                	}
		            	}
	            	}
	            	
	                // A cancelled expander is reported as cancelled whether or not expand returned
	                // a playlist.
	                if ((this.expander != null) && this.expander.isCancelled())
	                {
		                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, partialPlaylistId);
	                }
                	else
                	{
                		if (expandedPlaylist != null)
		        		{
			                this.setStatus(PlaylistStatus.EXPANDED);

                			if (expandedPlaylist != null)
                			{
                				Intent broadcast = new Intent();
                				broadcast.setAction("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                				// The expanded playlist replaces the shared one before
                				// PLAYLIST_EXPANDED goes out.
                				Audio180369_PlaylistManager.currentPlaylist = expandedPlaylist;
                				broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
                				this.sendBroadcast(broadcast);
			                }

		        			// The save runs on the same worker thread, so the status moves from
		        			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        			if (saveAfterExpanding)
			                {
			            		// save in foreground
			                	this.savePlaylist(expandedPlaylist,saveFileName);
			                }
		        		}
		        		else
	        			{
			                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        this.broadcastError(null, partialPlaylistId);
	        			}
                	}
                }
                else
                {
	                // With no current playlist there is nothing to expand, so no file name or id
	                // is sent.
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.SAVE".equals(action))
            {
	            // Set here so that a null playlist or file name still moves from SAVING to
	            // ERROR_SAVING inside savePlaylist.
	            this.setStatus(PlaylistStatus.SAVING);
	            
	            final Playlist playlist = Audio180369_PlaylistManager.currentPlaylist;
	            final String saveFileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
	            
                // save in foreground
            	this.savePlaylist(playlist,saveFileName);
            }
            else if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        if ("com.mivorio.dev531164.app555936.Audio180369.PlaylistManager.action.CANCEL".equals(action))
	        {
	            this.cancelled = true;
	            
	            if (this.loader != null)
	            	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            if (this.expander != null)
	            	this.expander.cancel();

	            // Asks the framework to stop the service, which leads to onDestroy.
	            this.stopSelf();
	        }
    	}
    	
        return super.onStartCommand(intent,flags,startId); 
    }
}
