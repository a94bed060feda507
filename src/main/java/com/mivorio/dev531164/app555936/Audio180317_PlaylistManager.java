package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio180317_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist.  Expects the following extras:
	 * EXTRA_FILENAME: The file to load the playlist from.  Must not be null
	 * or empty.
	 *
	 * EXTRA_MAX_AGE_MILLISECS: The maximum age (in milliseconds) of the
	 * playlist file. If the playlist file is older than this age then the
	 * playlist is not loaded and is considered stale.  Use the constant
	 * DEFAULT_PLAYLIST_MAX_AGE for the default value.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist.  This can be done after performing
	 * a load.  Expects the following extras:
	 * EXTRA_DESCRIPTIONS_RES_ID: An array of strings that contains a description
	 * for each item in the filenames array.
	 * EXTRA_TITLES_RES_ID: An array of strings that contains a title for each
	 * item in the filenames array.
	 * EXTRA_FILES_RES_ID: An array of strings that contains the filenames of the
	 * audio files to expand.
	 * EXTRA_TRACK_TYPES_RES_ID: An array of strings that contains the media type
	 * for each track.
	 * Optionally EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME to save the
	 * expanded playlist.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current playlist.  This can be done after performing a load
	 * or expand. The filename of the saved playlist is specified by extra
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel the current IntentService.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasted when the playlist is successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcasted when the playlist could not be loaded.  The status can be found in
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasted when the playlist is successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasted when the playlist is successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcasted when an error occurs or an operation is cancelled while loading
	 * the playlist or expanding the playlist or saving the playlist.  The status can
	 * be found in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager.broadcast.ERROR";

	/**
	 * The file name of the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age of the playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status in case of a failure in loading or expanding the file.  Can be reinterpreted as
	 * a PlaylistStatus enumeration value.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";

	/**
	 * The id of the playlist the broadcast refers to.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Specifies a resource id (of type String[]) containing the descriptions of the tracks to
	 * be expanded in the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Specifies a resource id (of type String[]) containing the titles of the tracks to
	 * be expanded in the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Specifies a resource id (of type String[]) containing the file names of the tracks to
	 * be expanded in the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Specifies a resource id (of type String[]) containing the track types of the tracks to
	 * be expanded in the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean extra, false when absent. It is ignored when EXTRA_FILENAME is the empty string. A
	 * null filename still reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day default for playlist max age.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * A preference file for the last saved status.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev531164.app555936.Audio180317.PlaylistManager";

	/**
	 * The preference key for the last saved status.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Standard fields
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Static state
	private static Playlist currentPlaylist;

	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audio180317_PlaylistManager() {
		super("Audio180317_PlaylistManager");
	}

	/**
	 * @return The current playlist or null if none.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance for as long as the process lives.
		return currentPlaylist;
	}

	/**
	 * Loads the playlist unless it is older than the given maximum age.
	 * @param source The file to load the playlist from.
	 */
	private Playlist loadPlaylist(String source, long maxAgeMillisecs) {
		Playlist result = null;

		// Kept in a field so onStartCommand and onDestroy can cancel a load in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// Age is measured from when the request started, not from when the load finished.
				final long startTicks = System.currentTimeMillis();

				// Try to load the playlist file
				loader.load(this, source);

				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, start 100,000,000 and timestamp 20,000,000 give an age of
					// 80,000,000 ms. That is within the one-day default of 86,400,000, so the
					// playlist is FRESH.
					final long age = startTicks - loader.timestamp;

					// A max age of zero or less turns the age check off. A negative age, meaning a
					// modification time later than the start, counts as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (java.io.FileNotFoundException exc) {
				// Local storage file loading failed
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		// Null when the file is stale, missing, unreadable, failed or cancelled.
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only terminate the loader on destruction if we're not in the process of saving.
		if (status != PlaylistStatus.SAVING) {
			// Loader cancellation is skipped while saving because the loader then wraps the
			// playlist being written.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @return The status of the playlist.  This is maintained across
	 * terminations and restarts of the playlist manager service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN until setStatus has persisted a value.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			// The stored value is an enum constant name written by setStatus. Renaming a
			// PlaylistStatus constant makes an older stored value fail valueOf.
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @return true iff the status is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true iff the status is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true iff the status is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Allows the current playlist to be set externally.
	 * @param newPlaylist The playlist to set the current playlist to.  Can be null in case
	 * there is no playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Utility function to save a playlist to a file.  Sets status and
	 * sends broadcasts as it progresses.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Wrap the playlist in a loader to save it
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Announce completion of save.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					// Returning here skips the error path below.
					return;
				} catch (IOException exc) {
					// Error, so continue function back the bottom to set error
					exc.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Error to save
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Sets and saves the current status of the playlist manager.
	 * @param newStatus The status of the manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Change status
		status = newStatus;

		// Persist the current status
		SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit is synchronous, so a receiver of any broadcast sent after this call sees
				// the new status through getStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Utility function to send the error broadcast.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		// Announce error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at send time, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(Audio180317_PlaylistManager.EXTRA_PLAYLIST_ID,  playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update status with the current action
				setStatus(PlaylistStatus.LOADING);

				// Get parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(Audio180317_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio180317_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
				Playlist newPlaylist;

				// Load the playlist.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the load result, even if a playlist was returned.
					final boolean isCancelled = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
					if (!isCancelled) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// Announce completion of load
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The current playlist is replaced only on a fresh load. A stale
								// or missing file keeps the previous one.
								Audio180317_PlaylistManager.setCurrentPlaylist(newPlaylist);

								broadcastIntent.putExtra(Audio180317_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Announce completion of load (not loaded part)
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or still
							// LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio180317_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					// A null or empty filename is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Update status with the current action
				setStatus(PlaylistStatus.EXPANDING);

				// Only if we have a playlist that's loaded do we do the work
				final Playlist sourcePlaylist = currentPlaylist;
				// Works on a snapshot of the static playlist, so setCurrentPlaylist during
				// expansion does not change the source.
				if (sourcePlaylist != null) {
					Playlist expandedPlaylist = null;
					final String sourcePlaylistID = sourcePlaylist.id;

					// Get the resource ids of the tracks
					Resources res;
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Empty filename disables saving.
					final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) &&
							intent.getBooleanExtra(Audio180317_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// Handles a cancel received before expansion starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistID);
						return;
					} else if (sourcePlaylist != null && (res = getResources()) != null) {
						// Assigned to the field before expanding, so a cancel can reach it
						// mid-expansion. Id and name pass through the constructor.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							// Interpret resources
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);

							// These four fields are copied from the source because the constructor
							// does not take them.
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.status = sourcePlaylist.status;

							// Expand the playlist
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Announce completion of expansion
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							Audio180317_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

							broadcastIntent.putExtra(Audio180317_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylistID);
					}
				} else {
					// Nothing has been loaded, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Update status with the current action
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each request arrives, so a cancel takes effect while earlier
		// work is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping triggers onDestroy, which repeats the expander cancel.
			stopSelf();
		}
		// The super call queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
