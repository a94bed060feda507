package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent in turn on one worker thread. The status is also persisted to
 * shared preferences so the static getters can read it from any component without a running
 * instance.
 */
public class Audio180353_PlaylistManager extends IntentService
{

	private static final String PREF_KEY = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance. Successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has run once. The stored string must be a PlaylistStatus
	 * constant name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}

	/**
	 * Returns whether or not the playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the playlist manager is loading/expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether or not the playlist manager is saving/expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio180353_PlaylistManager() {
		super("Audio180353_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only pending or running loads and expansions are
		// cancelled here.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so the default maximum file age is one day.
				long MILLISECS_IN_DAY = 86400000;
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_IN_DAY);

				// If we have a filename, try to load the playlist file
				if (filename != null && "".equals(filename) == false) {
					// Cancellation is checked before the result is used, because a cancel can
					// arrive while the load or the expand is running.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// If the loading was cancelled - or if we have a
					// load or expand task that has been cancelled - report the cancellation
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Send a broadcast to notify the UI that an error occurred
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// If we have a playlist, notify the UI
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Send message to UI to indicate that load failed
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason, such as NOT_FOUND, STALE or
							// ERROR_LOADING. If the loader failed without throwing, it is still
							// LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					// Grab the resource IDs of the strings resources that contain the data
					// arrays for the playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check here. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the playlist
					Playlist expandedPlaylist = null;
					// Set by onStartCommand when a cancel arrived before this intent reached the
					// worker.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Send a broadcast to notify the UI that an error occurred
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// All four resource ids are expected as extras. The 0 default is
								// not a valid resource id, and getStringArray throws for it.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.status = playlist.status;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// If the expander was cancelled, report the cancellation
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a broadcast to notify the UI that an error occurred
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// If we have a playlist, notify the UI
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers read the expanded playlist.
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving happens after the expanded broadcast. savePlaylist sets its
							// own SAVING, SAVED or ERROR_SAVING status.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							// Expansion failed, notify the UI
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the current job. The cancelled flag is never reset for
		// this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. Receivers calling getStatus then see it.
                editor.commit();
            }
        }
	}

	/**
	 * Save the playlist to local storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename or empty filename all fall through to the error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send a broadcast to notify the app that the file has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// Returns here so a successful save skips the error broadcast below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// Reached for invalid arguments and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Load the playlist file if it is not older than the specified maximum age
	 * @param filename The playlist filename
	 * @param maxAgeMillis The maximum difference in milliseconds between now and the last modified date that the file should be
	 * @return The loaded playlist, or null if an error occurred loading
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Returns without changing status, so it stays LOADING. The caller decides whether
				// the outcome counts as a cancellation.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// If the loading was cancelled or had an error, don't use the
					// partial result
					return null;
				}

				// Check that the file is no older than the maxAge
				long ageOfFile = now - playlistFile.timestamp;
				// A maxAgeMillis of 0 or less turns the age check off. A negative age, meaning a
				// modification time in the future, counts as stale. Example: with a max age of
				// 86,400,000 and a file modified two hours ago, the age is 7,200,000, so the file
				// is fresh.
				if (maxAgeMillis <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAgeMillis)) {
					Playlist result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return result;
				}
				else {
					// File is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return null;
	}

	/**
	 * Broadcast the result of an error
	 * @param filename The playlist filename, or null
	 * @param playlistId The playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set just before the call, which tells the receiver the reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.LOAD";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.EXPAND";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Volatile for the same cross-thread reason as the fields above.
	 */
	private volatile Playlist.PlaylistExpander expander;
}
