/*
 * A background service that loads, expands and saves a playlist, taking requests as intents and
 * reporting each outcome through broadcasts. Queued intents run one at a time on a worker thread.
 * The progress status is kept in a volatile field and also written to private shared preferences,
 * so the static helpers can read it from any ContextWrapper. A loaded or expanded playlist goes
 * into the static currentPlaylist, which the expand and save actions then read, so a load or
 * setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread: they set flags on the running loader or expander, which the worker checks.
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

public class Audio180262_PlaylistManager extends IntentService {

	/**
	 * Name of the preference file that holds the last status under PREF_KEY_STATUS; setStatus
	 * writes it and getStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";	
	
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180262.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance within the process; it is replaced after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio180262_PlaylistManager() {
		super("Audio180262_PlaylistManager");
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is a constant name
     * written by setStatus, which valueOf turns back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, 0);
    	
    	if(preferences != null && preferences.contains(PREF_KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    		
    	return status;

    }
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
	 * Returns a playlist only when it is fresh; every other outcome returns null. STALE, NOT_FOUND
	 * and ERROR_LOADING are set here, but a cancelled or failed load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if(playlistFile != null) {
			
			try {
				
				// Open the playlist file
				final long timeNowInMillis = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				
				// Only go on if opening the file was neither cancelled nor failed
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					// The age of the playlist file decides whether it is stale or fresh
					final long ageInMillis = (timeNowInMillis - playlistFile.timestamp);
					// A maxAgeInMillis of zero or less turns the age check off. Example: max age
					// 86,400,000 (one day) and a file stamped 25 hours earlier gives an age of
					// 90,000,000, so the status is STALE and null is returned. A timestamp in the
					// future gives a negative age and is also treated as stale.
					if(maxAgeInMillis > 0L && (ageInMillis < 0L || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Log the error - i.e. leave the exception trace on stdout for logcat to find
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;

	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING. A successful
	 * save returns early after broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		if(playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
			
				// Save the playlist to disk
				playlistFile.save(this, playlistFileName);
				
				// Playlist saved - no errors
				setStatus(PlaylistStatus.SAVED);
				
				// Notify anyone who cares
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
				sendBroadcast(broadcast);
				
				return;
				
			} catch (IOException e) {
				// Log the error - i.e. leave the exception trace on stdout for logcat to find
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
		
	}
	
	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows it. Mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		
		status = updatedStatus;
		
		// Also keep the status in the shared preferences, where the static getters read it
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
    	if(preferences != null) {     	
    		SharedPreferences.Editor editor = preferences.edit();
        	if(editor != null) {
        		editor.putString(PREF_KEY_STATUS, updatedStatus.name());
        		editor.commit();
        	}
    	}
    	
	}
		
	/**
	 * The broadcast carries the current status, so callers set the status before calling this. The
	 * file name and ID extras are added only when they are not null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(playlistFileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
		
	}
	
    static boolean isExpanding(ContextWrapper cw) {
    	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expansion can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// If being stopped and we're loading or expanding a playlist then kill it
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(playlistFileName != null && !"".equals(playlistFileName)) {					
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillis);
					// Do not go any further if loading or expanding was cancelled
					if(!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {						
						if(playlist != null) {
							if(playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loaded.putExtra(EXTRA_FILENAME, playlistFileName);
								sendBroadcast(loaded);
							}
						} else {
							// The status extra tells receivers why the load did not happen: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
							// failure without throwing.
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(notLoaded);
						}
					} else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(playlistFileName, null);
					}
				} else {
					// Reached when the file name extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				
				// Expansion action
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot is taken so that the rest of the expansion works on one playlist even
				// if currentPlaylist changes.
				final Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null) {
					// The current playlist ID, used in the error broadcasts below
					final String originalPlaylistId = originalPlaylist.id;
					// Each ID defaults to 0 when absent, and getStringArray cannot resolve 0, so
					// callers supply all four IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// The save happens only when the flag is set and the name is not empty. A null
					// name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean savePlaylist = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(playlistFileName));
					
					Resources resources = null;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the expansion before any
					// expander is built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if(originalPlaylist != null && (resources = getResources()) != null) {

						// Create and use an expander
						playlistExpander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);
						if(playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander expander = playlistExpander;
							// Copies the original playlist's metadata onto the expander so the
							// expanded playlist keeps it.
							expander.status = originalPlaylist.status;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
		
					}
					// A cancel during expansion takes priority over any result the expander
					// returned.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, as in the load
							// path.
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expanded);
						}
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast.
						if(savePlaylist) {
							// Save the playlist
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
			
		}

	}
	
	/**
	 * This runs on the main thread when each intent arrives, before it is queued, so a cancel
	 * takes effect while the worker is busy. The cancelled flag stays set for the rest of this
	 * instance. The cancel intent is still passed to super, which queues it, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Cancel
				cancelled = true;
				if(playlistFile != null) {
					// If loading or saving kill it
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					// If expanding kill it
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

}
