/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. The
 * result is kept in a static current playlist that other code reads and replaces through the
 * static accessors. Each step records its status in a field and also in private shared preferences
 * under STATUS, so the static checks can read progress without a service instance. Outcomes go out
 * as broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. A
 * CANCEL intent is caught in onStartCommand before it is queued, and it flags the running loader
 * or expander so the worker's later checks report cancellation.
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

public class Audio180342_PlaylistManager extends IntentService {
	
	/**
	 * Shared across instances and with callers of the static accessors. It is replaced after a
	 * successful load or expand, and a SAVE request writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus last committed and returns UNKNOWN when none was stored;
	 * valueOf throws if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
	}
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Returns the playlist only when it is fresh, and returns null otherwise, leaving STALE,
	 * NOT_FOUND or ERROR_LOADING for the caller to report. The loader is kept in the field so
	 * cancel paths can reach it. A loader that is cancelled or fails without throwing leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A non-positive maximum age accepts playlists of any age
					long age = now - playlistLoader.timestamp;
					// With the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms
					// earlier becomes STALE. A negative age, meaning the timestamp is after now,
					// is also STALE unless the maximum is non-positive.
					if (maxAgeInMilliSeconds <= 0 || (age >= 0 && age <= maxAgeInMilliSeconds)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {						
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or an empty or null filename ends with ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a loader that wraps it, and PLAYLIST_SAVED is
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field where onDestroy sees it; onDestroy does not cancel it while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first, then commit writes synchronously, so getStatus from another
	 * component reads the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The status extra takes the field's current value, so setStatus must run first for the
	 * broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	public Audio180342_PlaylistManager() {
		// IntentService uses this name for the worker thread it creates.
		super("Audio180342_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not cancelled. Otherwise a pending or running
		// load is marked cancelled, and an active expand is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here on the main thread, because onHandleIntent handles queued
		// intents one at a time and would only see it after the current work ends. The intent is
		// still passed on to the queue afterwards.
		if (intent != null && "com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 24*60*60*1000 = 86,400,000
				// ms.
				final long maxAgeInMilliSeconds = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
					// Cancellation is checked before the result, so a load cancelled after it
					// finished still ends as CANCELLED_LOADING and its playlist is dropped.
					if (cancelled || 
							playlistLoader != null && playlistLoader.isCancelled() || 
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING. The status name in the
						// extra lets receivers tell these apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the current playlist. With none set, the request ends as
				// ERROR_EXPANDING with an error that carries no id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each extra names a string-array resource, and the four arrays are passed
					// together to the expander.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistAfterExpandedFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs SAVE_AFTER_EXPANDING and a filename that is not
					// empty. A null filename passes this check and is later refused by
					// savePlaylist with ERROR_SAVING.
					final boolean savePlaylistAfterExpanded = !"".equals(savePlaylistAfterExpandedFilename) ? 
							intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : 
								false;
					Playlist playlist = null;
							// A cancel seen before any work ends the request here, before any
							// arrays or expander are built.
							if (cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, sourcePlaylist.id);
								playlist = null;
								return;
							} else if (sourcePlaylist != null) {
								Resources res = getResources();
								playlist = null;
								if (res != null) {
									// Kept in the field so CANCEL and onDestroy can stop it while
									// expand runs.
									playlistExpander = 
											new Playlist.PlaylistExpander(sourcePlaylist.id, 
													sourcePlaylist.title);
									if (playlistExpander != null) {
										String[] filenames = res.getStringArray(filesResId);
										String[] titles = res.getStringArray(titlesResId);
										String[] descriptions = res.getStringArray(descriptionsResId);
										String[] trackTypes = res.getStringArray(trackTypesResId);
										// The description, modes and status are copied, so the expanded
										// playlist keeps the source's settings.
										playlistExpander.description = sourcePlaylist.description;
										playlistExpander.repeatMode = sourcePlaylist.repeatMode;
										playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
										playlistExpander.status = sourcePlaylist.status;
										playlist = playlistExpander.
												expand(filenames, titles, descriptions, trackTypes).getPlaylist();
									}
								}
							}
				
					// A cancel that arrives during expand takes precedence over any result it
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and replaces the status with
						// SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanded) {
							savePlaylist(playlist, savePlaylistAfterExpandedFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180342.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
