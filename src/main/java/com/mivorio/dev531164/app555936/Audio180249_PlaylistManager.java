package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists
 */
public class Audio180249_PlaylistManager extends IntentService {
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Object that does the work of loading and saving a playlist
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Object that does the work of expanding a playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set to true once a cancel request has been received
	 */
	private volatile boolean cancelled;

	/**
	 * The status of the service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	@SuppressWarnings("unused")
	public Audio180249_PlaylistManager() {
		// The name is given to the single worker thread; intents reach onHandleIntent one at a
		// time, in the order they were sent.
		super("Audio180249_PlaylistManager");
	}

	/**
	 * Gets the currently loaded playlist
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is one static field for the whole process. Unlike the status kept in shared
		// preferences, it is gone when the process ends.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a metadata file
	 * @param filename the location of the metadata file
	 * @param maxAge the maximum age of the file in milliseconds; 0 or less for no limit
	 * @return a Playlist, or null if it could not be loaded or the file is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// A new loader goes into the field so that onStartCommand and onDestroy can cancel the
		// load that is running now.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from the moment the
				// load began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);	

				// If the load was cancelled or failed, the status is left as the caller set it and
				// null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;

					// Example: maxAge 86,400,000 (one day) and a file stamped 25 hours ago gives
					// age 90,000,000, so the file is STALE. A negative age means the stamp lies in
					// the future, which is also stale. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;	
	}

	/**
	 * Gets the current status of the service
	 * @param context The activity or application context
	 * @return the current status of the service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from preferences, not the instance field, so any component can ask
		// without a service instance, and the last status outlives the service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status from shared preferences (shared with the service)
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager", 0);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws for a name that is not an enum constant. Renaming or removing a
			// PlaylistStatus constant breaks reading a status stored earlier.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist to the specified playlist 
	 * @param playlist The playlist to set
	 */	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist object to a metadata file
	 * @param playlist The playlist to save
	 * @param filename The location of the metadata file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING. The error broadcast
		// then leaves out the filename if it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the save so that onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send a broadcast message to anything that is listening
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_SAVED");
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

	}

	/**
	 * Sets the service status
	 * @param status The status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// The preference file name must match the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager", 0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast message that the current operation failed
	 * @param filename The file name being worked on when the failure occurred
	 * @param playlistId The id of the playlist being worked on when the failure occurred
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status as it is now, so callers set the failure status first.
		broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Checks the service status to see if it is expanding a playlist
	 * @param context The activity or application context
	 * @return true if the service is expanding a playlist; otherwise, false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the service status
	 * @param context The activity or application context
	 * @return true if the service is loading or expanding a playlist; otherwise, false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the service status
	 * @param context The activity or application context
	 * @return true if the service is saving or expanding a playlist; otherwise, false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();       
	}

	@Override
	public void onDestroy() {
		// Cancel operations
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

				// Maximum age of the metadata file (in milliseconds)
				long ageLimit = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
					// With no MAX_AGE extra, ageLimit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
					// day. Send 0 or less to accept any age.
					Playlist playlist = loadPlaylist(filename, ageLimit);

					// Cancellation is checked before the result, so a cancel that arrives during
					// the load is reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null) && (expander.isCancelled()))) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Send a broadcast message to anything that is listening
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// get the new one from getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						// Send a broadcast message to anything that is listening
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader was cancelled or failed.
						broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This local copy keeps the expansion on one playlist even if setCurrentPlaylist
				// runs meanwhile.
				Playlist currentPlaylist = Audio180249_PlaylistManager.currentPlaylist;

				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// All four resource ids are needed. 0 is never a valid resource id, so
					// getStringArray throws when an extra is missing.
					int filenamesResource = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResource = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResource = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResource = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {
								String[] filenames = res.getStringArray(filenamesResource);
								String[] titles = res.getStringArray(titlesResource);
								String[] descriptions = res.getStringArray(descriptionsResource);
								String[] types = res.getStringArray(typesResource);

								// Carry the playlist's properties over to the expanded playlist
								expander.description = currentPlaylist.description;
								expander.status = currentPlaylist.status;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;

								playlist = expander.expand(filenames, titles, descriptions, types).getPlaylist();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancel reports
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								// Send a broadcast message to anything that is listening
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio180249_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								sendBroadcast(broadcastIntent);
							}

							// The save runs on the same worker thread after EXPANDED is broadcast.
							// Its own status and broadcast follow that one.
							if (saveAfterExpand) {
								savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					// There is no current playlist to expand, so playlistId is null and the
					// broadcast has no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread, so CANCEL takes effect at once, not after
			// the intent the worker is handling. This is why these fields are volatile.
			if ("com.mivorio.dev531164.app555936.Audio180249.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel operations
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

		// The CANCEL intent still reaches the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
