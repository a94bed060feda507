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
 * IntentService that handles LOAD, SAVE and EXPAND one at a time on its worker thread, reports
 * results by broadcast and persists each status change to SharedPreferences. CANCEL is acted on in
 * onStartCommand.
 */
public class Audio180359_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance; other parts of the app reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	// This is set by a command to CANCEL loading/saving/expanding a playlist
	private volatile boolean cancelled = false;
	
	/**
	 * Volatile because these are written on the worker thread and read or cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Get the current Playlist...for now this is basically a Singleton.
	 * So that any area of the app that needs the current playlist can pick it up.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Read the playlist from the given file and return it.
	 * This should be called (only) by onHandleIntent
	 * @param filename Name of the playlist file
	 * @param maxAge Maximum age in milliseconds; zero or less disables the check
	 * @return the playlist, or null if it is stale or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		// returns null on any exception
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
            // If maxAge is positive, a file older than maxAge (or with a negative age) is stale.
            long now = System.currentTimeMillis();
            // loader.timestamp is only read after load: the time the file was saved,
            // in milliseconds.
            loader.load(Audio180359_PlaylistManager.this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()){
                // For example, now = 100,000,000 and loader.timestamp = 10,000,000 give an age of
                // 90,000,000 ms, which is stale against the default 86,400,000.
                long fileAge = now - loader.timestamp;
    			if (maxAge > 0
    					&& (fileAge < 0			// negative age
    					 || fileAge > maxAge)){	// older than maxAge
    				// Returns null without reading the file. If the loader reports cancelled or
    				// failed, null is returned and the status is not changed here.
    				setStatus(PlaylistStatus.STALE);
    				return playlist;
    			}

                playlist = loader.getPlaylist(Audio180359_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            }
		} catch (FileNotFoundException e){
			// This catch must stay before IOException, since FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Retrieve the current status of the PlaylistManager...
	 * This is read from SharedPreferences so it can be checked without starting the Service.
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This name and the "STATUS" key must match setStatus.
		SharedPreferences manager = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager", Context.MODE_PRIVATE);
		if (manager != null){
			if (manager.contains("STATUS")){
				// Stored by enum name, so renaming a PlaylistStatus constant makes valueOf throw
				// for a value saved earlier.
				status = PlaylistStatus.valueOf(manager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Replace the current playlist with whatever we pass in
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(Audio180359_PlaylistManager.this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				// Returns so that a successful save skips the error path below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for invalid arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set and persist the status of the PlaylistManager
	 * @param status
	 */
	private void setStatus(PlaylistStatus status){
		// Set before persisting, because broadcastError and onDestroy read this field.
		this.status = status;
		
		// Save the status to SharedPreferences so other Activities can retrieve it later
		// without actually starting the Service
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null){
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an Intent that contains the current status and either the filename or the id
	 */
	private void broadcastError(String filename, String id){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the status before calling this.
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		if (id != null) intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns TRUE if the current status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context){
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING){
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Returns TRUE if the current status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING){
			busy = true;
		}
		return busy;
	}

	/**
	 * Returns TRUE if the current status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		boolean busy = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING){
			busy = true;
		}
		return busy;
	}

	public Audio180359_PlaylistManager() {
		super("Audio180359_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	// This (may be) called if there aren't any more requests to process
	@Override
	public void onDestroy(){
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();		
	}
	
	// This will be called for each message sent to startService
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent != null){
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports busy at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86,400,000 ms (24 hours). Zero or less accepts a
				// file of any age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// If this request has been cancelled, ignore the results!
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())){
						// Cancellation is checked after loading returns, so a CANCEL that arrives
						// mid-read discards even a playlist that was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						// Signal success with a broadcast.
						if (playlist != null){
							Intent callback = new Intent();
							callback.setAction("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.broadcast.PLAYLIST_LOADED");
							callback.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the loaded playlist as the current one
							currentPlaylist = playlist;

							// currentPlaylist is assigned before sending, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							callback.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(callback);
						}
					} else {
						Intent callback = new Intent();
						callback.setAction("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						callback.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING.
						callback.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());

						// Return the filename with the status
						callback.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(callback);
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist, so a SAVE before any load or expand ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if ("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a current playlist
				final Playlist playlist = currentPlaylist;
				int saveAfterExpanding = 0;				
				String playlistId = null;
				
				if (playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// playlistId is still null here, so the error broadcast has neither a filename
					// nor an id.
					broadcastError(null, playlistId);
				} else {
					playlistId = playlist.id;

					// Each id defaults to 0 when absent; getStringArray throws
					// Resources.NotFoundException for 0 or an unknown id.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

					// Just check...if the filename is empty, then we do not want to save the playlist.
					if (!"".equals(filename)){
						// A null filename still reads this flag, and savePlaylist then ends in
						// ERROR_SAVING.
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
					}

					Playlist expandedPlaylist = null;

					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null){
						Resources resources = getResources();
						if (resources != null){
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.status = playlist.status;

								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.getPlaylist();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expand leaves currentPlaylist
					// unchanged even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {		
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null){
							// Signal success with a broadcast.
							Intent callback = new Intent();
							callback.setAction("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							callback.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the expanded playlist as the current one
							currentPlaylist = expandedPlaylist;

							callback.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(callback);
						}

						// Runs after the EXPANDED broadcast, moving the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding == 1){
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}		
        }
	}
	
	// Always executes on the main thread 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
       		String action = intent.getAction();
        	
        	// Intents reach onHandleIntent one at a time, so a CANCEL queued there would wait
        	// behind the job it should stop. It is acted on here at delivery instead.
        	if ("com.mivorio.dev531164.app555936.Audio180359.PlaylistManager.action.CANCEL".equals(action)){
        		
        		// Flag the request as cancelled and stop any running loader or expander.
        		cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}

				this.stopSelf();
        	} 
		}
		
		// The CANCEL intent is still queued and then ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
