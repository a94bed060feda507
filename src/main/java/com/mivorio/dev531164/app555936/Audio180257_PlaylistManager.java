package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;


/**
 * IntentService that handles intents one at a time on a worker thread. It persists each status
 * change to shared preferences so other components can query it through the static readers.
 */
public class Audio180257_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev531164.app555936.Audio180257.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static Playlist currentPlaylist = null;  // static reference to current playlist - kept in memory for access by other Activities
	
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, this stays true for the life of this service instance, so every later load and
	 * expand in this instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
    
	public Audio180257_PlaylistManager() {
		super("Audio180257_PlaylistManager");       
	}	

    static Playlist getPlaylist()
    {
    	return currentPlaylist;
    }
    
	//
	// onCreate()
	//
	@Override
	public void onCreate() {
		super.onCreate();
	}

	//
	// onDestroy()
	//
	@Override
	public void onDestroy() {
		// Cancel a loader that is still busy, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled even while saving; only the loader is spared in that case.
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	//
	// onHandleIntent()
	// NOTE that this is a workerThread running in the background; we must be careful
	// not to call anything that must run on the main thread
	//
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// A value of zero or less turns off the age check in loadPlaylist().
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default is 24 hours old

        		Playlist loadedPlaylist = null;

        		// Null and empty names both count as ERROR_LOADING; with a null name, the error
        		// broadcast carries no filename extra.
        		if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		} else {
        			loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        			
        			// Cancellation is checked before the result, so a playlist that was read is
        			// dropped if a cancel arrived. A cancelled expander left from an earlier
        			// intent also counts.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);	        				
        			} else if (loadedPlaylist != null) {
            			if (loadedPlaylist != null) {
                			// Broadcast that the playlist is loaded
    	        			Intent broadcastIntent = new Intent();
    	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	        			// Save the loaded playlist in memory so it is available to any Activities
    	        			currentPlaylist = loadedPlaylist;
    	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        			
    	        			sendBroadcast(broadcastIntent);
    	        		}
        			} else {
	        			// Broadcast that the playlist was not loaded
	        			Intent broadcastIntent = new Intent();
	        			// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It is still
	        			// LOADING if load() reported failure without throwing.
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			
	        			sendBroadcast(broadcastIntent);
        			}
        		}
			} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// Expand the current playlist with the track lists from the app's resources
	    		Playlist basePlaylist = currentPlaylist;
	    		if (basePlaylist != null) {
		    		String baseId = basePlaylist.id;
		    		// Callers must supply all four resource ids; a missing extra yields 0, which
		    		// is passed straight to getStringArray().
		    		int basePlaylistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int basePlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int basePlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int basePlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// An empty name skips the save. A null name still reaches savePlaylist(),
		    		// which then broadcasts ERROR_SAVING.
		    		boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    		
	        		Playlist expandedPlaylist = null;

	        		// First check cancellation flag, and cancel ASAP if possible
	        		if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, basePlaylist.id);
	    				return;
	    			} else if (basePlaylist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
			    			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
			    			
			    			if (expander != null) {
				    			String[] files = resources.getStringArray(basePlaylistResId);
				    			String[] titles = resources.getStringArray(basePlaylistTitlesResId);
				    			String[] descriptions = resources.getStringArray(basePlaylistDescriptionsResId);
				    			String[] trackTypes = resources.getStringArray(basePlaylistTrackTypesResId);

				    			// Baseline the expander with the settings of the incoming BasePlaylist
				    			expander.description = basePlaylist.description;
				        		expander.author = basePlaylist.author;
				        		expander.imageUrl = basePlaylist.imageUrl;
				        		expander.status = basePlaylist.status;
				        		// Expansion runs synchronously on this worker thread; cancel() can
				        		// arrive meanwhile from onStartCommand() on the main thread.
				        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
			    			}
		    			}
	    			}
		        	
	        		// Check the cancelled flag again now that the expansion has finished
	        		if ((expander != null) && (expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, baseId);
	        		} else if (expandedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);

	            		// Broadcast that the playlist is expanded
	        			if (expandedPlaylist != null) {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        			// Save the expanded playlist in memory so it is available to any Activities
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			
		        			sendBroadcast(broadcastIntent);
	        			}

	            		// The EXPANDED broadcast goes out before the save, so the persisted status
	            		// ends as SAVED or ERROR_SAVING rather than EXPANDED.
	            		if (saveAfterExpanding) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	        		} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, baseId);
	        		}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
    		} else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// currentPlaylist may be null here; savePlaylist() then reports ERROR_SAVING.
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// The work for this is done in onStartCommand()
	    	}
    	}
    }
    
    //
    // onStartCommand()
    // Setting the cancelled flag directly here lets a running load or expand
    // detect the cancellation and stop early
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a load or
    	// expand already running on the worker.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
        	stopSelf();      	
    	}
    	// The super call is still needed to queue the intent; in onHandleIntent() the cancel
    	// action does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    //
    // loadPlaylist()
    //
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist loadedPlaylist = null;
    	loader = new Playlist.PlaylistLoader();
    	
		if (loader != null) {
			try {
				// The time is taken before load(), so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
	        		
		        	// With a maximum of 86,400,000 ms, a file modified 25 hours ago has an age of
		        	// 90,000,000 ms and is STALE. A negative age, meaning a modification time in
		        	// the future, is STALE too.
		        	if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
		        		loadedPlaylist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
		        	}
				} 
			} catch (FileNotFoundException exception) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
        		exception.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
        return loadedPlaylist;
    }
    
    //
    // savePlaylist()
    //
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// This replaces the load loader, so onDestroy() sees the save loader and leaves it
    		// running while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
	    	try {
	    		loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist is saved
				Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);   	        	
	        	sendBroadcast(broadcastIntent);
	        	// Returning here skips the error path below; an IOException falls through to it.
	        	return;
	    	} catch (IOException exception) {
	    		exception.printStackTrace();
	    	}
    	}
    	// This is reached for a null playlist, a null or empty filename, or a failed save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    //
    // setStatus()
    // private scope because everything else is within the same thread/file
    //
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(PREF_STATUS, newStatus.name());
        		// commit() writes synchronously, so the status is stored before any broadcast that
        		// follows.
        		prefsEditor.commit();
        	}
    	}
    }
    
    //
    // readStatus()
    //
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
    		// valueOf() throws if the stored name no longer matches a PlaylistStatus constant, so
    		// renaming a constant affects statuses already stored.
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    //
    // broadcastError()
    //
    private void broadcastError(String filename, String baseId) {
    	// Broadcast the error along with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The receiver gets the current status, so callers must call setStatus() before
		// broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (baseId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, baseId);
		}	        			
		sendBroadcast(broadcastIntent); 
    }
    
    //
    // static isExpanding() queries for status as recorded in shared preferences
    //
    static boolean isExpanding(ContextWrapper context) {
    	// This reads the persisted value, so it reflects the last status even after the service
    	// has stopped.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    //
    // static isLoadingOrExpanding() queries for status as recorded in shared preferences
    //
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    //
    // static isSavingOrExpanding() queries for status as recorded in shared preferences
    //
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
   
    //
    // setPlaylist() is a static reference so this can be called from Activities
    //
    static void setPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
}
