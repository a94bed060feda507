/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. Progress is kept in the status field and also written to
 * private SharedPreferences, so other components can ask for it through the static helpers without
 * a bound service. Loading uses Playlist.PlaylistLoader with an age check, expanding builds a
 * Playlist.PlaylistExpander from the current playlist plus four string-array resources, and saving
 * writes the current playlist. Expand and save read the static current playlist, so a successful
 * load or a setCurrentPlaylist call must come first. Cancel requests are handled on the main
 * thread in onStartCommand and set flags that the worker checks.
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

public class Audio180311_PlaylistManager extends IntentService {
	
	/**
	 * Private preferences file that holds the status under KEY_STATUS, so getStatus can read it
	 * from any ContextWrapper.
	 */
	static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180311.PlaylistManager.broadcast.ERROR";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later intent handled by this instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current job's workers are kept in fields so the main-thread cancel action and onDestroy
	 * can stop them; savePlaylist also replaces loader with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives any one service instance; it is read and replaced without
	 * synchronization.
	 */
	private static Playlist currentPlaylist;
	
	public Audio180311_PlaylistManager() {
		super("Audio180311_PlaylistManager");
	}
		
	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String savedStatus = prefs.getString(KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		
		return status;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {			
		// While saving, the loader is doing the save, so it is left to finish; otherwise a running
		// or pending loader is marked cancelled by writing its state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// Cancel is acted on here because onStartCommand runs at once on the main thread,
			// while onHandleIntent would queue it behind the job it is meant to stop.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {						
				cancelled = true;				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();				
			} 
		}		
		
		// The superclass queues every intent, cancel included, for onHandleIntent, where a cancel
		// matches no branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			Playlist loadedPlaylist = null;
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				// Check intent
				
				setStatus(PlaylistStatus.LOADING);
				String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename skips the loader entirely and ends in ERROR_LOADING.
				if (loadFilename != null && !"".equals(loadFilename)) {
					
					loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);
										
					// If any cancel happened, even a playlist that did load is dropped and not
					// made current.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						
						if (loadedPlaylist != null) {
							Intent serviceCompleted = null;
							if (loadedPlaylist != null) {
								serviceCompleted = new Intent();
								serviceCompleted.setAction(BROADCAST_PLAYLIST_LOADED);
								serviceCompleted.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								setCurrentPlaylist(loadedPlaylist);
								serviceCompleted.putExtra(EXTRA_FILENAME, loadFilename);
								sendBroadcast(serviceCompleted);
							}
						} else {
							// EXTRA_STATUS carries what loadPlaylist stored: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							Intent serviceCompleted = new Intent();
							serviceCompleted.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							serviceCompleted.addCategory(Intent.CATEGORY_DEFAULT);
							serviceCompleted.putExtra(EXTRA_STATUS, status.name());
							serviceCompleted.putExtra(EXTRA_FILENAME, loadFilename);
							sendBroadcast(serviceCompleted);
						}						
						
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand != null) {
					
					Playlist expandedPlaylist = null;
					
					// Check intent for useful info
					String playlistId = playlistToExpand.id;
					// Each missing id defaults to 0, which Resources.getStringArray cannot
					// resolve, so all four extras are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then ends in
					// ERROR_SAVING.
					boolean saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(savePlaylistFilename);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander gets the source playlist's id and title, then its
								// status, author, description and image URL, so the expanded
								// playlist keeps them.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);							
								if (expander != null) {								
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.status = playlistToExpand.status;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}	
						
					}
					
					// The expander may be cancelled from the main thread while expand runs; that
					// case wins over a returned playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent serviceCompleted = null;
						if (expandedPlaylist != null) {
							serviceCompleted = new Intent();
							serviceCompleted.setAction(BROADCAST_PLAYLIST_EXPANDED);
							serviceCompleted.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							serviceCompleted.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(serviceCompleted);
						}															
						// Saving runs after the EXPANDED broadcast on the same thread, so the
						// status then moves on to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);				
				Playlist playlistToSave = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlistToSave, saveFilename);				
			}

		}
		
	}
	
	/**
	 * Returns a playlist only when it loaded without cancellation or failure and is fresh, and
	 * records FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long nowMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = nowMillisecs - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// stale, as is a future timestamp that gives a negative age; a maxAge of 0 or
					// less turns the check off.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) { 
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}					
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && 
			filename != null && !"".equals(filename)) {						
			
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field, with status SAVING, is what makes onDestroy
			// leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {				
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
					saved = false;
				}
			}
		}
		// A null playlist, a null or empty filename, and an IOException all end here as
		// ERROR_SAVING.
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent serviceCompleted = null;
			serviceCompleted = new Intent();
			serviceCompleted.setAction(BROADCAST_PLAYLIST_SAVED);
			serviceCompleted.addCategory(Intent.CATEGORY_DEFAULT);
			serviceCompleted.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(serviceCompleted);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				editor.commit();
			}
		}
	}	
	
}
