/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by the intent's action and reporting each outcome as a broadcast. Each status
 * change is stored in a volatile field and also written to SharedPreferences, so the static
 * accessors can read it from any component that has a ContextWrapper. The playlist itself sits in
 * a static field shared by the whole process: a successful load or expand replaces it, and a save
 * writes it out. Expand works on whatever playlist a load or setCurrentPlaylist left there, and it
 * can go on to save the result. Cancel is handled in onStartCommand on the main thread, so it can
 * flag the running loader or expander while other work is still going.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180326_PlaylistManager extends IntentService {
	// ---------
	// CONSTANTS
	// ---------
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager";
	/**
	 * Key under which the status enum's name is stored, inside the preferences file named by
	 * PREFS_NAME.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * onHandleIntent matches these action strings. CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180326.PlaylistManager.broadcast.ERROR";
	// ------
	// FIELDS
	// ------
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy on the main thread reads it while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onDestroy and onStartCommand cancel whichever loader
	 * was set last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never cleared here, so once a cancel arrives, every later
	 * load or expand in the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	// -------------
	// CONSTRUCTORS
	// -------------
	public Audio180326_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio180326_PlaylistManager");
	}
	// ---------
	// ACCESSORS
	// ---------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the stored status rather than an instance field, so it works from any component
		// without a reference to the service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a string that matches no
	 * constant, so stored names must stay in step with the enum's constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences(Audio180326_PlaylistManager.PREFS_NAME, 0);
		if(prefs != null && prefs.contains(Audio180326_PlaylistManager.PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio180326_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	// -------
	// HELPERS
	// -------
	// Keeps the status in memory and persists it in the shared preferences
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that a broadcastError right after this call reports the new
		// status.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Audio180326_PlaylistManager.PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(Audio180326_PlaylistManager.PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component already sees the
				// new value when the broadcast that follows arrives.
				editor.commit();
			}
		}
	}
	/**
	 * Sends the ERROR broadcast with the current status name, which tells receivers which step
	 * failed or was cancelled; the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio180326_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without creating
	 * a loader. Otherwise the status moves SAVING, then SAVED with a SAVED broadcast, or
	 * ERROR_SAVING when the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Keeping it in the field lets onDestroy see it; the SAVING status makes onDestroy
			// leave this loader alone during the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		            // Broadcast the status
	            	Intent broadcast = new Intent();
			    	broadcast.setAction(Audio180326_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	if(filename != null) {
				    	broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_FILENAME, filename);
			    	}
			    	this.sendBroadcast(broadcast);
				} 
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
	 * young enough; the status then becomes FRESH. A stale file gives null with STALE. If the
	 * loader is cancelled or fails, it returns null and leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
		    // Read the file (if it exists) and create the playlist object
			try {
		        // The time is taken before the load, so time spent reading does not count toward
		        // the file's age.
		        long current = System.currentTimeMillis();
		    	loader.load(this, filename);
			    if( !loader.isCancelled() && !loader.hasFailed() ) {
			    	long age = current - loader.timestamp;
			    	// A maxAge of 0 or less turns the age check off. A negative age, with the
			    	// timestamp after the start time, counts as stale. Example: maxAge 86,400,000
			    	// with age 90,000,000 gives STALE and null.
			    	if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) { 
			    		result = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    	}
			    	else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
			    }
			}
			catch(FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
	  			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	  		}
		}
		return result;
	}
	// ------------------------
	// LIFE-CYCLE (INTERFACES)
	// ------------------------
	@Override
    public void onCreate() {
        super.onCreate();
    }	
    @Override
    public void onDestroy() {
        // Mark the loader as cancelled unless a save is in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||  loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        // Cancel the expander if it is running
    	if(expander != null && (expander.isRunning() ||  expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
 	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// CASE: LOAD
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// If cancelled, report the cancellation instead of the result
					if( cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,  null);
					}
					// If the playlist is not null, then the load was a success
				    else if(playlist != null) {
				    	// Now that everything is complete, broadcast the response
					    if(playlist != null) {
					    	// Store the playlist in the static field
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(Audio180326_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The playlist is stored before the broadcast, so receivers that call
					    	// getCurrentPlaylist get the new one.
					    	currentPlaylist = playlist;
					    	broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_FILENAME, filename);
					    	this.sendBroadcast(broadcast);
					    }
		            }
					else {
		            	// Broadcast the fact the playlist could not be loaded
		            	Intent broadcast = new Intent();
				    	broadcast.setAction(Audio180326_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still
				    	// LOADING when the loader failed without an exception, so receivers can
				    	// tell these cases apart.
				    	broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_STATUS, this.status.name());
				    	if(filename != null) {
					    	broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_FILENAME, filename);
					    }
				    	this.sendBroadcast(broadcast);
		            }
				}
			}
			// CASE: EXPAND
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A null current playlist means nothing was loaded or set; that gives
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = this.currentPlaylist;
				if(playlist != null) {
					final String playlistId = playlist.id;
					// 0 is not a valid resource id, so callers must pass all four array ids;
					// otherwise getStringArray below throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist expandedPlaylist = null;
					// If cancelled, skip the expansion
					if(cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
		    			// Get the resources
		    			Resources resources = this.getResources();
		    			if(resources != null) {
		    				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if(expander != null) {
				    			String[] itemFilenames = resources.getStringArray(filesResId);
				    			String[] itemTitles = resources.getStringArray(titlesResId);
				    			String[] itemDescriptions = resources.getStringArray(descriptionsResId);
				    			String[] itemTrackTypes = resources.getStringArray(trackTypesResId);
		    					expander.description = playlist.description;
		    					expander.author = playlist.author;
		    					expander.imageUrl = playlist.imageUrl;
		    					expander.status = playlist.status;
		    					// The expanded playlist keeps the source playlist's id, title,
		    					// description, author, image URL and status, with items built from
		    					// the four resource arrays.
		    					expandedPlaylist = expander.expand(itemFilenames, itemTitles, itemDescriptions, itemTrackTypes).getPlaylist();
		    				}
		    			}
					}
					// A cancel during expansion throws away the result, even if one was produced.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,  playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					    // Now that everything is complete, broadcast the response
					    if(expandedPlaylist != null) {
					    	// Store the playlist in the static field
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(Audio180326_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The expanded playlist replaces the current one before receivers are
					    	// told.
					    	currentPlaylist = expandedPlaylist;
					    	broadcast.putExtra(Audio180326_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	this.sendBroadcast(broadcast);
					    }
					    // Only if the playlist is not null, do we save it to a file
					    if(saveAfterExpanding == true) {
					    	// The save runs after the EXPANDED broadcast, so receivers get
					    	// EXPANDED first and then SAVED or an ERROR with ERROR_SAVING.
					    	savePlaylist(expandedPlaylist, playlistFilename);
					    }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,  playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			// CASE: SAVE
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever load or expand last left in currentPlaylist. A null playlist
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			// CASE: CANCEL (handled in onStartCommand)
			else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}
	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches work
	 * already in progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if(loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    		if(expander != null) {
	    			expander.cancel();
	    		}
	    		// Asks the service to stop; onDestroy then cancels any loader or expander that is
	    		// still running or pending.
	    		stopSelf();
            }
        }
 		// The intent is passed on in every case, so non-cancel actions are queued for
 		// onHandleIntent.
 		return super.onStartCommand(intent, flags, startId);
	}
}
