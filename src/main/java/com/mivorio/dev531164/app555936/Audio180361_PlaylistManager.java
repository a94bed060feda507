/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in a static field that other code reads and
 * replaces. Each step records its progress as a PlaylistStatus in a volatile field and also in a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it through any ContextWrapper. Results go out as default-category broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. A cancel intent takes effect
 * in onStartCommand on the main thread, where it marks the in-flight loader and expander
 * cancelled; it is still queued afterwards, and onHandleIntent ignores it.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 */
public class Audio180361_PlaylistManager extends IntentService {
	
	/**
	 * Holds the loader of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy set its state from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent in onStartCommand. The load and expand branches check it to report a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelled;	
	/**
	 * Mirrors the value last passed to setStatus. broadcastError sends its name, and onDestroy
	 * reads it from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across service instances. A successful load or expand replaces it, as does
	 * setCurrentPlaylist, and the save action writes it to storage.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Load playlist from local storage.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		// Returns null unless the file loads without cancellation or failure and is fresh enough.
		// A maxAgeMillisecs of zero or less turns off the age check.
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so the age is measured from before the file was
				// opened.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the store is cancelled or has failed, the playlist stays null and the
				// status is left as the caller set it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMillisecs = now - playlistStore.timestamp;
					// Example: now=10000, timestamp=4000 and max=5000 give an age of 6000, which
					// exceeds 5000, so the status becomes STALE and null is returned. A timestamp
					// later than now gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {				
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, and falls back to UNKNOWN when the key is absent.
	 * Enum valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences statePreferences = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager", Context.MODE_PRIVATE);
		if (statePreferences != null && statePreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statePreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist to local storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps a successful save off the error path below; an
					// IOException falls through to it.
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first, then persists the value with commit. commit writes synchronously,
	 * so a static status check made right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences statePreferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180361.PlaylistManager", Context.MODE_PRIVATE);
		if (statePreferences != null) {
			SharedPreferences.Editor editor = statePreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the failure status before they call
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Broadcast actions this service sends; the request actions it accepts follow.
	 */
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
    // Actions this service can handle.
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_LOAD = "com.mivorio.dev531164.app555936.Audio180361.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RESID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public Audio180361_PlaylistManager() {
        // The name given to IntentService, which uses it for its worker thread.
        super("Audio180361_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			final String action = intent.getAction();
	        // A cancel is handled here because onHandleIntent would only see it after the current
	        // request finishes on the worker thread.
	        if (ACTION_CANCEL_LOAD.equals(action)) {
	        	cancelled = true;
        		if (playlistStore != null) {
        			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		// Asks the system to stop the service; onDestroy then also cancels any pending or
        		// running loader and expander.
        		stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is not marked cancelled, so the save is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// When the extra is absent, the age limit defaults to one day.
        		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		// A missing or empty filename is reported as ERROR_LOADING without trying to load.
        		if (filename != null && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAgeMillisecs);
        			// A store or an expander reported cancelled is treated the same as
        			// a cancel.
        			if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
        				if (playlist != null) {
        					if (playlist != null) {
	        	    			final Intent broadcast = new Intent();
	        					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        					// The static playlist is replaced before the broadcast, so
	        					// receivers calling getCurrentPlaylist see the new playlist.
	        					currentPlaylist = playlist;
	        					broadcast.putExtra(EXTRA_FILENAME, filename);
	        					sendBroadcast(broadcast);
        					}
        				}
        				else {
        					final Intent broadcast = new Intent();
        					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
        					// ERROR_LOADING, or still LOADING when the loader reported failure
        					// without throwing.
        					broadcast.putExtra(EXTRA_STATUS, status.name());
        					broadcast.putExtra(EXTRA_FILENAME, filename);
        					sendBroadcast(broadcast);
        				}
        			}
        			else {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
        			}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
        		}
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a snapshot of the static field so the whole expansion works on one
            	// playlist even if another thread replaces it.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
            		String playlistId = sourcePlaylist.id;
                	// The four resource ids default to 0, which is never a valid resource id, so
                	// getStringArray throws if any of them is missing.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Example: an empty filename forces false. A null filename keeps the flag, and
                	// savePlaylist then rejects the null and reports ERROR_SAVING.
                	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// This covers a cancel that arrived before expansion started. A cancel during
                	// expansion is caught through the expander's state below.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
                	}
        			else if (sourcePlaylist != null) {
            			Resources res = getResources();
            			if (res != null) {
	            			playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	    					if (playlistExpander != null) {
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
		    					// Carries the source playlist's metadata over to the expander so
		    					// the expanded playlist keeps it.
		    					playlistExpander.description = sourcePlaylist.description;
		    					playlistExpander.author = sourcePlaylist.author;
		    					playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		    					playlistExpander.status = sourcePlaylist.status;
		    					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	    					}
            			}
            		}
        			// An expander cancelled during the expansion is reported as a cancelled expansion.
        			if (playlistExpander != null && playlistExpander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
        			}
        			else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				if (playlist != null) {
        	    			final Intent broadcast = new Intent();
        					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	    			
        					// Replaced before the broadcast, as in the load path.
        					currentPlaylist = playlist;
        					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					
        	        		sendBroadcast(broadcast);
        				}
        				// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
        				// first and then either SAVED or an error.
        				if (saveAfterExpanding) {
        					savePlaylist(playlist, filename);
        				}
        			}
        			else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
        			}        			
            	}
            	else {
            		// With no current playlist there is nothing to expand, and the error carries
            		// neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        		// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_LOAD.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}
}
