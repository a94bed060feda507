/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests as soon as they arrive. A successful load or expand stores its
 * playlist in a process-wide static cache, which later expand and save requests read. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readers. Results reach callers only as broadcasts in
 * the default category: loaded, expanded, saved, not loaded or error.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180292_PlaylistManager extends IntentService
{
	/**
	 * Request actions. The first three are handled in onHandleIntent; cancel is handled in
	 * onStartCommand.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts; each one is sent with Intent.CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the status enum's name, so readStatus can see it from any
	 * Context.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev531164.app555936.Audio180292.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, which is one day and still fits in an int.
	 */
	private static final int MAX_AGE_DEFAULT_MILLISECS = 24*60*60*1000;

	/**
	 * Shared across all instances in the process. A successful load or expand replaces it; expand
	 * and save read it.
	 */
	private static Playlist cachedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand on this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCachedPlaylist()
	{
		return cachedPlaylist;
	}

	/**
	 * Returns the playlist only when the load finished without cancel or failure and the file is
	 * fresh; otherwise returns null. If the loader was cancelled or failed without throwing, the
	 * status stays as the caller left it.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before the load, so a slow read does not add to the file's
                // measured age.
                long startms = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // a file modified in the future, or older than the maximum age, is stale
                    long ageMillis = startms - loader.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check. With the default of
                    // 86,400,000, a file stamped an hour earlier has an age of 3,600,000 and is
                    // FRESH, while one stamped 2,000 ms in the future has an age of -2,000 and is
                    // STALE.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0L && ageMillis <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
						setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException fnfe)
            {
				setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Bad arguments and IOException both end
	 * as ERROR_SAVING with an error broadcast; success ends as SAVED with a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if(playlist!=null && filename!=null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field with this saver means a cancel or destroy during the save
			// targets it. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null)
	        {
		        try
		        {
		        	loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
		    		
					// broadcast that the playlist has been saved
					Intent bcast = new Intent();
					bcast.setAction(PLAYLIST_SAVED_ACTION);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcast);	
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
	        }
		}

		if(!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    /**
     * commit() writes synchronously, so a readStatus call made right after this one already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences p = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if(p!=null)
        {
            SharedPreferences.Editor e = p.edit();
            if(e!=null)
            {
                e.putString(STATUS_KEY, status.name());
                e.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if(p!=null && p.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction(PLAYLIST_ERROR_ACTION);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the current field, so callers set the status before calling
		// this.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null)
		{
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null)
		{
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	    return status==PlaylistStatus.LOADING
				|| status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING
				|| status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static void setCachedPlaylist(Playlist playlist)
	{
		cachedPlaylist = playlist;
	}
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio180292_PlaylistManager()
    {
        super("Audio180292_PlaylistManager");
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
	}
	
    /**
     * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent works through
     * queued intents one by one. Handling cancel here lets it reach a load or expand that is
     * already running. The cancel intent is still queued by super and ignored later.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	if(intent != null && CANCEL_ACTION.equals(intent.getAction()))
    	{
    		// cancel requested: stop the running loader and expander
    		cancelled = true;
    		if(loader!=null)
    		{
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if(expander!=null)
    		{
    			expander.cancel();
    		}
    		// and stop the service
    		stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}


    @Override
	public void onDestroy()
	{
        // A save in progress is not interrupted when the service is destroyed; only a running or
        // pending load is.
        if(status != PlaylistStatus.SAVING)
		{
	        if(loader!=null)
	        {
	            if(loader.isRunning() || loader.isPending())
	            {
	                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	        }
		}
        if(expander!=null)
        {
            if(expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

			if (LOAD_ACTION.equals(action))
	        {
				// Set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);  // default: one day
	        	if(filename==null || "".equals(filename))
	        	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	        	}
	        	else
	        	{
		            Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

					// A cancel takes precedence over a loaded result, so a playlist that finished
					// loading during the cancel is dropped and not cached.
					if(cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist!=null)
	        		{
			            if(playlist != null)
			            {
							// broadcast that a new playlist has been loaded and is available
							Intent bcast = new Intent();
							bcast.setAction(PLAYLIST_LOADED_ACTION);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is filled before sending, so receivers that call
							// getCachedPlaylist get the new playlist.
							cachedPlaylist = playlist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcast);			            
			        	}
	        		}
	        		else
	        		{
						// broadcast that the playlist could not be loaded
						Intent bcast = new Intent();
						bcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader stopped without an exception.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcast);					
	        		}
	        	}
	        }
			else if (EXPAND_ACTION.equals(action))
			{
				// Expansion needs a playlist already in the cache, from an earlier load or expand.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist in = getCachedPlaylist();
				if(in != null)
				{
					final String id = in.id;
					// A missing extra leaves 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here. A null filename with the flag set
					// still reaches savePlaylist, which rejects it and reports ERROR_SAVING after
					// the expanded broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		        	Playlist built = null;
		            if(cancelled)
		            {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, in!=null ? in.id : null);
						return;
		            }
		            else if(in != null)
		            {
						Resources res = getResources();
						if(res != null)
						{
		            		// The new playlist keeps the cached playlist's id and title and copies
		            		// its author, status and description; the four resource arrays supply
		            		// the tracks.
		            		expander = new Playlist.PlaylistExpander(in.id, in.title);
							if(expander != null)
							{
					            String[] files = res.getStringArray(fileResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descriptions = res.getStringArray(descriptionsResId);
					            String[] trackTypes = res.getStringArray(trackTypesResId);
	
					            expander.title = in.title;
					            expander.author = in.author;
					            expander.status = in.status;
					            expander.description = in.description;
					            built = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
		            }

					// The expander's cancellation is checked before its result, as in the load
					// branch.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
		        	else if(built!=null)
		    		{
						setStatus(PlaylistStatus.EXPANDED);
						
			            if(built != null)
			            {
							// broadcast that a new playlist has been expanded and is available
							Intent bcast = new Intent();
							bcast.setAction(PLAYLIST_EXPANDED_ACTION);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast; the broadcast carries
							// only the new playlist's id.
							cachedPlaylist = built;
							bcast.putExtra(EXTRA_PLAYLIST_ID, built.id);
							sendBroadcast(bcast);			            
			        	}
			            if(saveAfterExpanding)
			            {
			            	// Saving moves the status on from EXPANDED to SAVING and then to SAVED
			            	// or ERROR_SAVING.
			            	savePlaylist(built, filename);
			            }
		    		}
		    		else
		    		{
						// assume an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Sent with neither a filename nor a playlist id, because there was no cached
					// playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				// Set before savePlaylist because savePlaylist sets SAVING only when its arguments
				// are valid. A null cache or filename goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist in = getCachedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
	            savePlaylist(in, filename);
			}
			else if (CANCEL_ACTION.equals(action))
	        {
				// see onStartCommand, which doubles as the CANCEL_ACTION implementation
	        }
        }
    }
}
