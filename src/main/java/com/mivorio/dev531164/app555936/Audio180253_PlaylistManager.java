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
 * An {@link android.app.IntentService} subclass for managing playlist
 * operations (load, expand, save) in background threads.
 */
public class Audio180253_PlaylistManager extends IntentService {

	/**
	 * The currently active playlist (if any).
	 */
	private static Playlist currentPlaylist;

	/**
	 * Helper used to load and save the playlist file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Helper class used to expand a playlist in the background.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Indicates if the manager's current operation has been cancelled.
	 */
	private volatile boolean cancelled;

	/***
	 * The current status of this manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gets the currently active playlist (if any).
	 */
	@SuppressWarnings("UnusedDeclaration")
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the current status of the playlist manager service.
	 * @param context The context (passed as a ContextWrapper to make it easier to
	 *                call from the service itself or an activity).
	 */
	@SuppressWarnings("UnusedDeclaration")
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when the preferences are missing or no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180253.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Sets the current status of the playlist manager service.
	 * @param status The new status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, because sendErrorBroadcast reads this
		// field rather than the preference.
		this.status = status;

		// Save the status to shared preferences so other components (especially Activities)
		// can see it.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180253.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so a component that reads the status after this
				// returns sees the new value.
				e.commit();
			}
		}
	}

	/**
	 * Sends a broadcast intent to indicate an error condition.
	 * @param filename The filename associated with the error (optional).
	 * @param playlistId The ID of the playlist where the error occurred (optional)
	 **/
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send a broadcast with the bad status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's value at call time, so callers set the status before
		// broadcasting.
		broadcastIntent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks if playlist manager is currently expanding a playlist.
	 * @param context The context (passed as a ContextWrapper to make it easier to
	 *                call from the service itself or an activity).
	 */
	@SuppressWarnings("UnusedDeclaration")
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Checks if playlist manager is currently loading or expanding a playlist.
	 * @param context The context (passed as a ContextWrapper to make it easier to
	 *                call from the service itself or an activity).
	 */
	@SuppressWarnings("UnusedDeclaration")
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if playlist manager is currently saving or expanding a playlist.
	 * @param context The context (passed as a ContextWrapper to make it easier to
	 *                call from the service itself or an activity).
	 */
	@SuppressWarnings("UnusedDeclaration")
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the currently active playlist.
	 */
	@SuppressWarnings("UnusedDeclaration")
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates the service.
	 */
	public Audio180253_PlaylistManager() {
		// The name passed to IntentService names the worker thread that runs onHandleIntent.
		super("Audio180253_PlaylistManager");
	}

	/**
	 * Called when the manager is started.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the manager is shut down.
	 */
	@Override
	public void onDestroy() {
		// Stop any operations that might still be running.

		if (status != PlaylistStatus.SAVING) {
			// Don't cancel the loader while saving.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The check uses the status field, so a load is cancelled here but a save in
				// progress is left to finish writing.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when the manager receives a start command.
	 * @param intent The intent to handle.
	 * @param flags Any relevant flags.
	 * @param startId The "start id" of the service request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the current operation.
			if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.CANCEL".equals(action)) {
				// This flag is never reset, so any LOAD or EXPAND this instance handles later is
				// reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy follows and cancels any loader or expander that is still pending or
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	  There are 3 operations:
	  -LOAD: Loads a saved playlist from a local file, unless it is too stale.
	  -EXPAND: Expands the current playlist using the string array resources
	   named in the intent, and optionally saves the result.
	  -SAVE: Saves the current playlist to a local file.
	 */

	/**
	 * Called when an intent to run comes in.
	 * @param intent The intent to run.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns and overrides whatever status
					// loadPlaylist set. The expander checked here may be left over from an earlier
					// EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that the playlist wasn't loaded, along with the current status.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(
								"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once, so a later setCurrentPlaylist does not change the one
				// being expanded.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					// A missing resource ID extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ID extras are needed.
					int filenamesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING for
					// it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, origPlaylist.id);
						newPlaylist = null;
						return;
					} else {
						newPlaylist = expandPlaylist(origPlaylist, filenamesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// A cancelled expander discards its result even when expandPlaylist returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, which carries only
							// the ID, so receivers read the playlist through getCurrentPlaylist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Take the new playlist and save it
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current. A null playlist or an empty filename
				// ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.action.CANCEL".equals(action)) {
				// The CANCEL action is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a local file.
	 * @param filename The name of the file containing the serialized playlist.
	 * @param maxAgeMilliSecs The maximum age of the playlist, in milliseconds,
	 * before it is considered stale.
	 * @return The newly loaded playlist or null if the playlist did not load
	 * (missing file, I/O error, stale file or cancelled load).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		// The field is replaced for every load, so onStartCommand and onDestroy cancel the loader
		// that is in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Make sure the cache file isn't too stale
					long age = now - loader.timestamp;
					// loader.status is treated as a millisecond timestamp. With a maximum of
					// 86400000 and a file stamped 90000000 ms before now, the age exceeds the
					// maximum and the file is STALE. A timestamp in the future also counts as
					// stale. A maximum of 0 or less turns the check off.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						// It's too old of a file.
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Saves a playlist to a local file.
	 * @param playlist The playlist to save.
	 * @param filename The name of the file where the playlist will
	 * be stored.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
			// A CANCEL intent still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180253.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Expands a playlist.
	 * @param playlist The playlist to expand.
	 * @param filenamesResId The resource ID of the string array that
	 * contains the names of the files that make up the playlist.
	 * @param titlesResId The resource ID of the string array that
	 * contains the titles of the files that make up the playlist.
	 * @param descriptionsResId The resource ID of the string array that contains
	 * the descriptions of the files that make up the playlist.
	 * @param trackTypesResId The resource ID of the string array that contains
	 * the track types of the files that make up the playlist.
	 * @return The newly expanded playlist.
	 */
	private Playlist expandPlaylist(Playlist playlist,
									int filenamesResId, int titlesResId,
									int descriptionsResId,
									int trackTypesResId) {
		if (playlist == null) {
			return null;
		}
		Playlist ret = null;
		Resources rsrc = getResources();
		if (rsrc != null) {
			// The expander is stored in the field before the arrays are read, so CANCEL and
			// onDestroy can reach it.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				String[] filenames = rsrc.getStringArray(filenamesResId);
				String[] titles = rsrc.getStringArray(titlesResId);
				String[] descriptions = rsrc.getStringArray(descriptionsResId);
				String[] trackTypes = rsrc.getStringArray(trackTypesResId);

				// These fields are not constructor arguments, so they are copied across from the
				// original playlist.
				expander.status = playlist.status;
				expander.author = playlist.author;
				expander.description = playlist.description;
				expander.imageUrl = playlist.imageUrl;

				Playlist.PlaylistExpander newExp = expander.expand(
						filenames, titles, descriptions, trackTypes);
				// ret stays null only when getResources returns null.
				ret = newExp.getPlaylist();

			}
		}
		return ret;
	}

}
