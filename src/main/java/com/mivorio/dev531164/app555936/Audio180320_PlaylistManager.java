/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through broadcasts. Cancel requests are handled at once in onStartCommand
 * on the main thread. They flag the volatile fields that the worker checks, while onHandleIntent
 * handles the queued actions in order. A load reads a saved playlist and checks its age, an expand
 * builds a new playlist from resource string arrays, and a save writes the shared playlist. The
 * latest result sits in a static field, and every status change is persisted to shared preferences
 * so that readStatus and the is-helpers can report progress from any context.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180320_PlaylistManager extends IntentService
{
	private static final String	TAG = Audio180320_PlaylistManager.class.getSimpleName();

	/**
	 * Static, so it outlives each service instance; the load and expand paths replace it only on
	 * success and after cancellation checks, and other components read or set it through the
	 * static accessors.
	 */
	private static Playlist	loadedPlaylist;
	/**
	 * The loader, expander and flag fields are volatile because onStartCommand and onDestroy write
	 * them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Only ever set to true, so once set it stays set for the rest of this instance's life and
	 * later loads and expands report cancellation.
	 */
	private volatile boolean	cancelled;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;

	// Shared preferences holding the persisted status
	static final String	PLAYLIST_MANAGER_PREFS_KEY	= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager";
	/**
	 * setStatus stores the enum's name() under this key, and readStatus parses it back with
	 * valueOf.
	 */
	static final String	STATUS_KEY					= "STATUS";

	// Default maximum age of a saved playlist (one day)
	static final long	MAX_AGE_MILLISEC	= 86400000L;

	// Actions handled by this service
	public static final String	ACTION_LOAD		= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.LOAD";
	public static final String	ACTION_EXPAND	= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.EXPAND";
	public static final String	ACTION_SAVE		= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.SAVE";
	public static final String	ACTION_CANCEL	= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this service
	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= "com.mivorio.dev531164.app555936.Audio180320.PlaylistManager.broadcast.ERROR";

	// Extras used as input to intents
	public static final String	EXTRA_FILENAME		= "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	/**
	 * The value is in milliseconds; zero or a negative value turns off the staleness check in
	 * loadPlaylist.
	 */
	public static final String	EXTRA_MAX_AGE		= "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID	= "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS		= "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_FILES_RES_ID			= "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag only takes effect together with a non-empty EXTRA_FILENAME.
	 */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio180320_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super(TAG);
	}

    @Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation, stop the loader and expander, then stop the service
    			cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander!=null)
					expander.cancel();
        		// Stopping the service leads to onDestroy, which also cancels a loader or expander
        		// that is still running or pending.
        		stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day when the caller gives no max age.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_MILLISEC);
            	if (filename!=null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				// Did cancellation occur?
    				if (cancelled == true  || 
    					(loader!=null  &&  loader.isCancelled()) ||
    					(expander!=null  &&  expander.isCancelled()) ) {
    					// Cancellation wins over a finished load, so a playlist read just before
    					// the cancel is dropped and never stored in loadedPlaylist.
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename,null);
    				} else {
	    				if (playlist!=null) {
	    					// Broadcast the newly loaded playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out, so
								// receivers calling getLoadedPlaylist already see the new
								// playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast a playlist loading error
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back, for example
							// STALE for data that is too old or NOT_FOUND for a missing file.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
    				}
            	} else {
					// Broadcast a playlist loading error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			// Works on a snapshot of the static field, so a concurrent setLoadedPlaylist
    			// cannot swap the playlist in the middle of the expansion.
    			Playlist currentPlaylist = loadedPlaylist;
    			if (currentPlaylist != null) {
        			final String playlistId = currentPlaylist.id;
        				// Each missing id defaults to 0, which getStringArray below cannot
        				// resolve, so callers need to supply all four resource ids.
        				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        				final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        				final String filename = intent.getStringExtra(EXTRA_FILENAME);
        				final boolean saveAfterExpanding = (!"".equals(filename) && 
        													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        				if (cancelled == true) {
        					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        					broadcastError(null,playlistId);
        					return;
        				} else {
	        				if (currentPlaylist != null) {
	        					Resources res = this.getResources();
	        					if (res!=null) {
	        						// A new expander is published to the volatile field before
	        						// expanding, so onStartCommand and onDestroy can cancel this
	        						// run.
	        						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	    	    					if (expander!=null) {
	    	    		                final String [] SOURCE = res.getStringArray(filesResId);
	    	    		                final String [] TITLES = res.getStringArray(titlesResId);
	    	    		                final String [] DESCRIPTIONS = res.getStringArray(descriptionsResId);
	    	    		                final String [] TRACK_TYPES = res.getStringArray(types_res_id);
	    	    		                // Copies the current playlist's metadata onto the expander
	    	    		                // so the expanded playlist keeps it.
	    	    		                expander.status  = currentPlaylist.status;
	    	    		                expander.author  = currentPlaylist.author;
	    	    		                expander.imageUrl = currentPlaylist.imageUrl;
	    	    		                expander.description = currentPlaylist.description;
	    	    		                // Expand the playlist from the resource arrays
	    	    		                playlist = expander.expand(SOURCE,TITLES,DESCRIPTIONS,TRACK_TYPES).getPlaylist();
	    	    					}
	        					}
	        				} else
	        					playlist = null;
        				}
        				// When no expander was created, playlist is still null here, so this path
        				// ends in ERROR_EXPANDING rather than cancellation.
        				if (expander==null  ||  !expander.isCancelled()) {
        					if (playlist != null) {
    							setStatus(PlaylistStatus.EXPANDED);
        						// Broadcast the updated list
        						if (playlist != null) {
        							Intent broadcastIntent = new Intent();
        							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        							loadedPlaylist = playlist;
        							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        							sendBroadcast(broadcastIntent);
        						}
        						// The save runs on the same worker thread after the EXPANDED
        						// broadcast, so the status moves on to SAVING and then SAVED or
        						// ERROR_SAVING.
        						if (saveAfterExpanding)
        							savePlaylist(playlist,filename);
        					} else {
								// Broadcast a playlist not loaded/expanded error
								setStatus(PlaylistStatus.ERROR_EXPANDING);
	        					broadcastError(null,playlistId);
        					}
        				} else {
        					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        					broadcastError(null,playlistId);
        				}
    			} else {
					// Broadcast a playlist not loaded/expanded error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null,null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static field currently holds; a null playlist or filename
            	// ends in ERROR_SAVING and an error broadcast.
            	savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
    	// Stop a running loader unless a save is in progress
    	if (!PlaylistStatus.SAVING.equals(status)  &&  loader!=null  &&  (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander!=null  &&  (expander.isRunning() || expander.isPending())) {
			expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * Returns null whenever no fresh playlist is available. A missing file sets NOT_FOUND, other
	 * I/O errors set ERROR_LOADING and old data sets STALE, while a cancelled or failed loader
	 * leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				final long nowMillisec = System.currentTimeMillis();
				loader.load(this,filename);
				// Did cancellation occur?
				if (loader.isCancelled()  ||  loader.hasFailed()) {
					playlist = null;
				} else {
					// Ensure that the data is not out of date
					final long dataAge = nowMillisec - loader.timestamp;
					// For example, with max 86400000 and a timestamp 90000000 ms before now,
					// dataAge is 90000000, which exceeds the max, so the status becomes STALE and
					// null is returned. A timestamp in the future gives a negative age and is
					// treated as stale too.
					if (max_age_millisec > 0  &&  (dataAge < 0  ||  dataAge > max_age_millisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The status name is always attached; the filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast a playlist save error
			broadcastError(filename,null);
			return;
		}
		// By here arguments are not null
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel or onDestroy acts on this save loader
		// instead of an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader!=null)
		{
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				// Broadcast a playlist save error
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * Static methods for Playlist Manager
	 */

	static Playlist getLoadedPlaylist() {
		Playlist p = Audio180320_PlaylistManager.loadedPlaylist;
		return p;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio180320_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that does not match an
	 * enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs!=null  &&  prefs.contains(STATUS_KEY)) {
			String resultName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultName);
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Persist the status so that readStatus() can report it
    	SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
    	if (prefs!=null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor!=null) {
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }

	/**
	 * These helpers read the persisted status, so they show the last recorded state even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		final boolean running = status == PlaylistStatus.EXPANDING;
		return running;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		final boolean running = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return running;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		final boolean running = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return running;
	}

}
