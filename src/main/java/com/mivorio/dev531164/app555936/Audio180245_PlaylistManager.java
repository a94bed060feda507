package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio180245_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.broadcast.ERROR";

	
	/**
	 * Action to load an existing playlist from a file. If the playlist file is older than the
	 * maximum age, it will not be loaded. The sender will receive a broadcast either with
	 * BROADCAST_PLAYLIST_LOADED if the playlist is loaded correctly, or BROADCAST_PLAYLIST_NOT_LOADED
	 * if the playlist is stale or if there is some other problem. The BROADCAST_PLAYLIST_NOT_LOADED
	 * broadcast will contain the status. Extra values for the Intent must include the playlist
	 * file name and may include the max age in milliseconds (one day by default).
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.LOAD";
	
	/**
	 * Action to save the current playlist to a file. The current playlist must not be null.
	 * This playlist will be the same one loaded or expanded most recently. Extra values for the
	 * Intent must include the playlist file name. 
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.SAVE";
	
	/**
	 * Action to expand the information about the currently loaded playlist. The current playlist
	 * must not be null. This playlist will be the same one loaded or expanded most recently. Extra
	 * values for the Intent must include the resource identifiers for the file names string-array,
	 * the titles string-array, the descriptions string-array and the track types string-array.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.EXPAND";

	/**
	 * Action to cancel the loading or expansion of the current playlist.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180245.PlaylistManager.action.CANCEL";

	
	public static final String EXTRA_FILENAME = 			"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 				"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 			"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 		"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 		"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 	"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * The {@link Playlist.PlaylistLoader}, if any, currently used by this {@link IntentService} 
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The {@link Playlist.PlaylistExpander}, if any, currently used by this {@link IntentService} 
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written on the worker thread and read from the main thread by onStartCommand and onDestroy,
	 * so it is volatile. It always holds the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never reset, so every later LOAD or EXPAND handled by this
	 * service instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current {@link Playlist} for this application 
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return the current {@link Playlist}, which may be {@code null}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets an existing {@link Playlist} so that it can be used by an {@link IntentService}
	 * 
	 * @param currentPlaylist the {@link Playlist} to set.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static, so the playlist outlives each service instance. The worker thread replaces it
		// only after a successful, uncancelled load or expansion.
		Audio180245_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Helper method to read the status of the playlist manager from the shared preferences.
	 * 
	 * @param wrapper a {@link ContextWrapper} with access to a {@link Context} so that a {@link SharedPreferences}
	 * object can be retrieved. The wrapped object can be a {@link Context} or a {@link ContextWrapper} 
	 * @return a {@link PlaylistStatus} value with the status read from the preferences, or a {@link PlaylistStatus#UNKNOWN}
	 * value if no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus exactly. Otherwise
		// this always returns UNKNOWN.
		final SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Helper method to check if the playlist manager is busy expanding a playlist.
	 * @param wrapper a {@link ContextWrapper} with access to a {@link Context} so that the playlist
	 * manager status can be read from a {@link SharedPreferences} object.
	 * @return a boolean value that is <b>true</b> if and only if the playlist manager is busy 
	 * expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to check if the playlist manager is busy loading or expanding a playlist.
	 * @param wrapper a {@link ContextWrapper} with access to a {@link Context} so that the playlist
	 * manager status can be read from a {@link SharedPreferences} object.
	 * @return a boolean value that is <b>true</b> if and only if the playlist manager is busy 
	 * loading or expanding a playlist.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method to check if the playlist manager is busy saving or expanding a playlist.
	 * @param wrapper a {@link ContextWrapper} with access to a {@link Context} so that the playlist
	 * manager status can be read from a {@link SharedPreferences} object.
	 * @return a boolean value that is <b>true</b> if and only if the playlist manager is busy 
	 * saving or expanding a playlist.
	 */
	static boolean isBusySaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving because an expansion can end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio180245_PlaylistManager() {
		super("Audio180245_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone. Only a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets a cancel
		// reach a load or expansion that onHandleIntent is still working on.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even if other intents are still
			// queued.
			stopSelf(); // Tell the service to stop as soon as possible
		}
		// Every intent, CANCEL included, still goes to super so IntentService queues it and tracks
		// its start id.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Helper function called from {@link #onHandleIntent(Intent)} to load a playlist
	 * 
	 * @param filename the name of the playlist file
	 * @param maxAge maximum age in milliseconds. If the playlist is older than this value, {@code null} is returned. Set 0 to ignore age
	 * @return a {@link Playlist} or {@code null} if the playlist does not exist or it's older than the given maximum age. 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed, no status is set here. The status
				// stays LOADING, as set by the caller, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					// With the default maxAge of 86400000 (one day), a file saved 25 hours ago has
					// age 90000000 and is STALE. A savedAt in the future gives a negative age and
					// is also STALE.
					if ( maxAge <= 0 || !(age < 0 || age > maxAge) ) {
						// Either the age is not checked, or the saved date is not later than the
						// current time and does not exceed the age limit
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Helper method to save a playlist
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name of the file to write into
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// The playlist exists and a file name has been provided. Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here is why onDestroy checks for SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a message broadcast that the playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we get here, it was not possible to save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Also reached when the playlist is null or the file name is null or empty. A null file
		// name is left out of the error broadcast.
		broadcastError(filename, null);
	}

	/**
	 * broadcastError and the NOT_LOADED broadcast read the status field, so setStatus must be
	 * called before them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180245.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Helper method that broadcasts an error loading, saving or expanding a playlist
	 * 
	 * @param filename if non-<b>null</b> the file name is included as an extra item in the error intent
	 * @param playlistId if non-<b>null</b>, the playlist id is included as an extra item in the error intent
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// NOTE: This method is being executed on a worker thread

		Playlist lastPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action) ){
				setStatus(PlaylistStatus.LOADING);
				// Load the current playlist for this application
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, one day is used. Zero or a negative value turns the age
				// check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancelled load never replaces currentPlaylist,
					// even if the file was read. An expander left from an earlier EXPAND in this
					// instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The operation has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Send a message broadcast that the playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = loadedPlaylist;
							if (lastPlaylist != null) {
								currentPlaylist = lastPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Send a message broadcasting the action that failed and the reason
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);							
						}
					}
				} else {
					// The file name is null or empty. The playlist is not expected to be loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				// Expand the information in the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives 0. That is not a valid resource id, so getStringArray
					// throws Resources.NotFoundException.
					final int fileUrlsArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null file name does not, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from the main thread can reach this
							// expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] fileUrls = resources.getStringArray(fileUrlsArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								
								// These values are not passed to the constructor, so they are
								// copied to keep them in the expanded playlist.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.status = playlist.status;
								expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).getPlaylist() ;
							}
						}
					}
					
					// Cancellation is checked before success, so a cancelled expansion never
					// replaces currentPlaylist, even if build returned a playlist.
					if (expander != null && expander.isCancelled() ) {
						// The operation has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The playlist has been successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Send a message broadcast that the playlist has been expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylistAfterExpanding) {
							// After this call, the stored status is SAVED or ERROR_SAVING, not
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// The playlist was not expanded successfully
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// The current playlist is null, so there is nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				// Save the current playlist of this application
				setStatus(PlaylistStatus.SAVING);
				// May be null, in which case savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No action necessary here. The IntentService waits for this method to return,
				// so cancelling is handled in onStartCommand.
			}
		}

		// Nothing to return. This method doesn't send anything back to the app. The status
		// is stored in the preferences, and the app should register broadcast receivers to 
		// get all the information about the processing
	}
}
