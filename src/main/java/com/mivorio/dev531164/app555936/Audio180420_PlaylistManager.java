package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist one request at a time on a
 * worker thread, reporting each result as a broadcast and recording progress as a PlaylistStatus
 * in shared preferences.
 */
public class Audio180420_PlaylistManager extends IntentService {
	// Intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Defaults
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Settings
	private static final String PREF_NAME = "com.mivorio.dev531164.app555936.Audio180420.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Members
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, cancelled stays true for the life of this service instance, so every later load or
	 * expand it handles takes the cancelled path.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist is shared by all instances and outlives this service while the
	 * process runs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when no status has been stored yet. The value is read from preferences, so
	 * callers need no reference to the running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read status from shared prefs
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts for both isLoading and isSaving, so a caller polling either one sees an
	 * expansion as busy.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio180420_PlaylistManager() {
		super(Audio180420_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancel is handled here because this runs as soon as the intent arrives. onHandleIntent only
	 * sees intents one after another, so a cancel there would wait for the current job to finish.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleSave(intent);
			}
			// ACTION_CANCEL is handled in onStartCommand()
		}
	}

	/**
	 * A loader that is saving is left running so a save is not cut off partway, while an expander
	 * in error or in progress is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any unfinished work
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A null or empty filename is reported as ERROR_LOADING without touching any file.
	 */
	private void handleLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		// Read intent extras
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_MAX_AGE_MILLISECS);

		// Load saved playlist if found
		if ((filename != null) && !"".equals(filename)) {
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Check for cancelled and handle appropriately
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// The expander checked here may be left over from an earlier expand request, since
				// the field is only replaced by the next expand.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

			// If not cancelled, work out results of load and broadcast UI message
			else {
				// If a valid playlist was loaded set it and send broadcast
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast intent
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set current playlist
						setCurrentPlaylist(playlist);

						// Set extras
						broadcast.putExtra(EXTRA_FILENAME, filename);

						// Send broadcast
						sendBroadcast(broadcast);
					}
				}

				// If no valid playlist broadcast not loaded message
				else {
					// Broadcast intent
					final Intent broadcast = new Intent();
					// EXTRA_STATUS carries whatever status loadPlaylist left, such as NOT_FOUND,
					// STALE or ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Set extras
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					// Send broadcast
					sendBroadcast(broadcast);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Expands the current playlist using string-array resources named in the intent.
	 */
	private void handleExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		// Get current playlist and abort if null
		final Playlist playlist = getCurrentPlaylist();
		Playlist finalPlaylist = null;
		if (playlist != null) {
			// Read intent extras
			final String playlistID = playlist.id;
			// A missing resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpand = (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Check for cancelled and handle appropriately
			if (cancelled) {
				// The id is captured before any expansion, so cancel and error broadcasts name the
				// source playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			// Otherwise process normally
			else if (playlist != null) {
				// Get resources object
				final Resources res = getResources();
				if (res != null) {
					// Expand playlist
					expander =
							new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carry the playlist's settings over to the expander
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.status = playlist.status;
						finalPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}

			// If cancelled broadcast cancel message
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			}

			// If not cancelled, broadcast UI message
			else {
				// If finalplaylist is valid set flag and send broadcast
				if (finalPlaylist != null) {
					// Set flag
					setStatus(PlaylistStatus.EXPANDED);

					// Send broadcast
					if (finalPlaylist != null) {
						// Broadcast intent
						final Intent broadcast = new Intent();
						// The current playlist is replaced before sendBroadcast, so receivers
						// calling getCurrentPlaylist get the expanded one.
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set current playlist
						setCurrentPlaylist(finalPlaylist);

						// Set extras
						broadcast.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);

						// Send broadcast
						sendBroadcast(broadcast);
					}

					// Save playlist if requested
					if (saveAfterExpand) {
						// A save changes the status from EXPANDED to SAVED or ERROR_SAVING.
						savePlaylist(finalPlaylist, filename);
					}
				}

				// If final playlist not valid set flag and send broadcast
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * Saves whatever getCurrentPlaylist returns. A null playlist is reported as ERROR_SAVING.
	 */
	private void handleSave(Intent intent) {
		// Read filename and save
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		Playlist playlist = getCurrentPlaylist();
		savePlaylist(playlist, filename);
	}

	/**
	 * Each call replaces the loader field, so a cancel reaches only the newest loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create file Loader instance
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Load playlist from file
				final long currentMillis = System.currentTimeMillis();
				// The time is taken before loading, so the age is measured from when the request
				// started.
				loader.load(Audio180420_PlaylistManager.this, filename);

				// If load not cancelled or in error
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If loaded playlist not too old read playlist (setting status to
					// fresh). Otherwise mark it stale and don't return it.
					final long age = currentMillis - loader.timestamp;
					// A limit of 0 or less turns off the age check. A negative age, meaning the
					// file time is ahead of the clock, counts as stale. With the default of
					// 86,400,000 ms (one day), a file 3,600,000 ms old is fresh.
					if ((maxAgeMillis <= 0L)
							|| ((age >= 0L) && (age <= maxAgeMillis))) {
						// Playlist is fresh so read playlist object and update flag
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist is stale so set flag and don't return playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exc) {
				// FileNotFoundException must be caught before IOException, or it would be reported
				// as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Set flag
			setStatus(PlaylistStatus.SAVING);

			// Create and execute save task
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			// The save reuses the loader field, so a cancel during a save marks this loader as
			// cancelled.
			try {
				// Save playlist to file
				loader.save(Audio180420_PlaylistManager.this, filename);

				// Update flag
				setStatus(PlaylistStatus.SAVED);

				// Broadcast success
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				savedPlaylist = true;
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}

		// Broadcast error
		if (!savedPlaylist) {
			// Set flag
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preferences, because broadcastError reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set field
		this.status = status;

		// Store status in shared prefs
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in any component sees the new status
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast intent
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extras
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		// Send broadcast
		sendBroadcast(broadcast);
	}
}
