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
 * Provides a background service to manage playlists.
 * 
 *  Supports the following commands:
 * 
 *	- LOAD - Load a playlist from file.
 *		Extras: FILENAME - file to read the Playlist from; MAX_AGE_MILLISECS - maximum age of the file (one day by default).
 *		Broadcasts PLAYLIST_LOADED (with FILENAME) or PLAYLIST_NOT_LOADED (with STATUS and FILENAME).
 *
 *	- EXPAND - Expand the current playlist containing file templates and parameter references.
 *		Extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID - string array resource ids;
 *			FILENAME and SAVE_AFTER_EXPANDING - file to save the expanded Playlist to, if the flag is set and the name is not blank.
 *		Broadcasts PLAYLIST_EXPANDED (with PLAYLIST_ID).
 *
 *	- SAVE - Save the current playlist to file.
 *		Extras: FILENAME - file to save the Playlist to.
 *		Broadcasts PLAYLIST_SAVED (with FILENAME).
 *
 *	- CANCEL - Cancel any playlist operation currently in progress and stop the service.
 *
 *  Failures are broadcast as ERROR with STATUS and, where known, FILENAME or PLAYLIST_ID.
 *  The current status is also stored in the shared preferences.
 *  The resulting Playlist object can be retrieved from {@link #getCurrentPlaylist()}.
 */
public class Audio180318_PlaylistManager extends IntentService {
    /* Constants associated with the class */

    /*
     * Intent actions for messages recognized by the PlaylistManager
     */
	private static final String action_PlaylistManager = "com.mivorio.dev531164.app555936.Audio180318.PlaylistManager";

	private static final String 
		ACTION_EXPAND = action_PlaylistManager + ".action.EXPAND"
		,ACTION_CANCEL = action_PlaylistManager + ".action.CANCEL"
		,ACTION_SAVE = action_PlaylistManager + ".action.SAVE"
		,ACTION_LOAD = action_PlaylistManager + ".action.LOAD"
	;
	
	// Broadcasts that the app can listen for to receive status updates on playlists processed by the PlaylistManager
	private static final String broadcast_PlaylistManager = action_PlaylistManager + ".broadcast";
	
	private static final String  
		BROADCAST_PLAYLIST_EXPANDED = broadcast_PlaylistManager + ".PLAYLIST_EXPANDED"
		,BROADCAST_PLAYLIST_LOADED = broadcast_PlaylistManager + ".PLAYLIST_LOADED"
		,BROADCAST_PLAYLIST_NOT_LOADED = broadcast_PlaylistManager + ".PLAYLIST_NOT_LOADED"
		,BROADCAST_PLAYLIST_SAVED = broadcast_PlaylistManager + ".PLAYLIST_SAVED"
		,ERROR = broadcast_PlaylistManager + ".ERROR"
	;

	/*
	 * Extras used to hold data sent and received with intents 
	 */
	private static final String extra_PlaylistManager = "com.mivorio.dev531164.app555936.PlaylistManager.extra";

	private static final String
		EXTRA_STATUS = extra_PlaylistManager + ".STATUS",
		EXTRA_FILENAME = extra_PlaylistManager + ".FILENAME",
		EXTRA_PLAYLIST_ID = extra_PlaylistManager + ".PLAYLIST_ID"
	;

	/* Member variables for each instance of the class */

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * This is static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist. It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	
	
	/**
	 * Constructor
	 */
	public Audio180318_PlaylistManager() {
		super("Audio180318_PlaylistManager");
	}

	
	
	
	
	
	/**
	 * Reads the playlist status stored in the shared preferences.
	 * 
	 * @param context Current activity's context
	 * @return PlaylistStatus that matches the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must use the same preferences file name and "STATUS" key as setStatus.
		android.content.SharedPreferences prefs = context.getSharedPreferences(
				action_PlaylistManager, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus only ever writes enum names, so valueOf receives a valid constant name.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					status.name()));
		}
		return status;
	}

	/**
	 * Indicates whether PlaylistManager is currently in the process of expanding a playlist.
	 * 
	 * @param context Current activity's context
	 * @return Boolean value that matches the current playlist status
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether PlaylistManager is currently in the process of loading or expanding a playlist.
	 * 
	 * @param context Current activity's context
	 * @return Boolean value that matches the current playlist status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether PlaylistManager is currently in the process of saving or expanding a playlist.
	 * 
	 * @param context Current activity's context
	 * @return Boolean value that matches the current playlist status
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieves the current playlist.
	 * @return a playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio180318_PlaylistManager.currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio180318_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left uncancelled so a save can finish when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	
	/**
	 * Handles the intent request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Process the intent request
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				// Load an existing playlist from file
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(extra_PlaylistManager + ".FILENAME");
				// 86400000 ms is one day (24 × 60 × 60 × 1000). A caller can pass 0 or a negative
				// value to turn the age check off in loadPlaylist.
				long maxAge = intent.getLongExtra(extra_PlaylistManager + ".MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
					// Any cancellation flag wins over the load result, even if a playlist was
					// returned.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							// Inform listeners that the playlist was loaded
							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								Audio180318_PlaylistManager.currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader reported failure
							// without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// No file name given
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// filename may be null here, in which case the ERROR broadcast carries no
					// FILENAME extra.
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand an existing playlist containing file templates and parameter references

				// Set status to indicate state of PlaylistManager across Activity stop/start
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist templatedPlaylist = 
						Audio180318_PlaylistManager.getCurrentPlaylist();
				if (templatedPlaylist != null) {
					String playlistId = templatedPlaylist.id;
					Playlist expandedPlaylist = null;
				
					// Missing ids default to 0. Resources.getStringArray throws NotFoundException
					// for id 0, so all four ids must be supplied.
					final int fileResId = intent.getIntExtra(
							extra_PlaylistManager + ".FILES_RES_ID", 0),
							titleResId = intent.getIntExtra(
									extra_PlaylistManager + ".TITLES_RES_ID", 0),
							descResId = intent.getIntExtra(
									extra_PlaylistManager + ".DESCRIPTIONS_RES_ID", 0),
							trackTypeResId = intent.getIntExtra(
									extra_PlaylistManager + ".TRACK_TYPES_RES_ID", 0);

					final String filenameAfterExpanding = intent
							.getStringExtra(extra_PlaylistManager + ".FILENAME");
					// Only an empty name disables saving here. A null name with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filenameAfterExpanding) ? false
							: intent.getBooleanExtra(
									extra_PlaylistManager + ".SAVE_AFTER_EXPANDING",
									false));

					// This catches a cancel that arrived before the expander was created.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, templatedPlaylist.id);
						return;
					} else if (templatedPlaylist != null) {
						// Retrieve parameters for each type of template resource
						final Resources res = this.getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(templatedPlaylist.id,
									templatedPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(fileResId),
										titles = res.getStringArray(titleResId),
										descriptions = res.getStringArray(descResId),
										trackTypes = res.getStringArray(trackTypeResId);
								// A local reference avoids re-reading the volatile field for each
								// setter.
								final Playlist.PlaylistExpander expander = this.playlistExpander;
								expander.status = templatedPlaylist.status;
								expander.description = templatedPlaylist.description;
								expander.author = templatedPlaylist.author;
								expander.imageUrl = templatedPlaylist.imageUrl;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.getPlaylist();
							}
						}
					}
					
					// Check for errors
					if (this.playlistExpander != null && 
						this.playlistExpander.isCancelled()) {
						// Interrupted the expansion process
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancellation is tested before the null result, so an interrupted
						// expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						// Error expanding
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						// Expanded successfully
						this.setStatus(PlaylistStatus.EXPANDED);

						// Inform listeners that the playlist was expanded
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, as in LOAD.
							Audio180318_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			
							sendBroadcast(broadcastIntent);
						}

						// Saving starts after the EXPANDED broadcast, so status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filenameAfterExpanding);
						}
					}
				} else {
					// No playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status to indicate state of PlaylistManager across Activity stop/start
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saving to specified file
				final String filename = intent.getStringExtra(extra_PlaylistManager + ".FILENAME");
				Playlist currentPlaylist = Audio180318_PlaylistManager.getCurrentPlaylist();
				
				// A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR
				// broadcast inside savePlaylist.
				this.savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time on its worker thread, so a CANCEL
			// queued there would only run after the current job ends. Handling it here, on the
			// main thread, reaches a load or expansion that is still running.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, so onHandleIntent also receives it and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	
	
	
	/**
	 * Loads a playlist from file
	 * 
	 * @param filename 
	 * 			The name of the file to load
	 * @param maxAge
	 * 			The maximum age of the file in milliseconds.  If this is a positive value and the file is older than this (or dated in the future), then the playlist will not be restored from file.
	 * 
	 * @return
	 * 			The playlist retrieved from file, or null if not successful
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			// Load the playlist definition
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Don't use the result if the loader was interrupted or failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					// A negative age means the file is dated after currentTime. With maxAge =
					// 86400000, a file written 25 hours ago gives age 90000000 and is STALE. With
					// maxAge <= 0, any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Too stale
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Not stale; use the playlist from file
						newPlaylist = playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Invalid input skips the save and falls through to the error tail below.
		if (currentPlaylist != null && filename != null && !"".equals(filename))  {
			this.setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that onDestroy and CANCEL act on this saver, not on an
			// earlier loader.
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				
				// Inform listeners that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				
				sendBroadcast(broadcastIntent);

				// Returning here keeps a successful save from reaching the ERROR_SAVING tail. Only
				// invalid input or an IOException gets there.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the status of the current playlist.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		android.content.SharedPreferences prefs = this
				.getSharedPreferences(
						action_PlaylistManager, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename (optional)
	 * @param playlistId (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, which is set just before each call.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
