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
 * An {@link IntentService} subclass for handling playlist loading/expansion/saving requests
 * in a service on a separate handler thread.
 */
public class Audio180363_PlaylistManager extends IntentService {
	/** Action to load a playlist */
	private static final String ACTION_LOAD =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.action.LOAD";
	
	/** Action to expand a playlist from multiple resources */
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.action.EXPAND";
	
	/** Action to save a playlist to a file */
	private static final String ACTION_SAVE =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.action.SAVE";

	/** Action to cancel loading/expanding/saving */
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.action.CANCEL";
	
	/** Extra param for above actions */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	
	/** Extra param for above actions */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra params for above actions */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra param for above actions */
	public static final String EXTRA_SAVE = 
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra param for the expanded and error broadcasts */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra param for the not loaded and error broadcasts */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	
	/** Action On Load Complete */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Action On Load Incomplete */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Action On Expand Complete */
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Action On Save Complete */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Action Error Loading, Expanding or Saving */
	private static final String ACTION_PLAYLIST_MANAGER_ERROR =
			"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager.broadcast.ERROR";

	/** Internal object which does the actual work */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Internal object which does the actual work */
	private volatile Playlist.PlaylistExpander expander;

	/** Set true by onStartCommand() on a cancel action */
	private volatile boolean cancelled = false;
	
	/** The playlist [last] loaded or expanded */
	private static Playlist currentPlaylist;
	
	/** The current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio180363_PlaylistManager() {
		super("Audio180363_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file is not cut short. A pending load is
		// cancelled only when not saving. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * @return the playlist last loaded or expanded, else null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param playlist the loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Read the status from shared preferences. 
	 * @param context
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180363.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * Read the loading status. 
	 * @return true if loading or expanding, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Load the playlist from the given file unless it is older than the
	 * maximum age. Also set status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMilliseconds of zero or less turns the age check off. A timestamp in
					// the future (negative age) counts as stale. With the 24-hour default of
					// 86,400,000 ms, a file 25 hours old has an age of 90,000,000 and is STALE.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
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
	 * Save the given playlist to the given filename. Also set status and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING, with the filename included when it is not
		// null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus() sees the new value as soon as this returns.
	 * The field must be set before broadcastError(), which copies it into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev531164.app555936.Audio180363.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The flag is set from the main thread by onStartCommand(), so it is checked
					// again after the blocking load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist() left: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH if getPlaylist() returned null.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i2 = new Intent();
							i2.setAction(ACTION_PLAYLIST_LOADED);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it with
							// getCurrentPlaylist().
							currentPlaylist = playlist;
							i2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist already loaded. Without one, ERROR_EXPANDING is
				// broadcast with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get array resources to expand the playlist:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this check; savePlaylist() then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE, false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Each of the four extras must name a string-array resource.
								// getStringArray throws Resources.NotFoundException for an id that
								// does not resolve, including the default 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander current = expander;
								current.description = playlist.description;
								current.author = playlist.author;
								current.status = playlist.status;
								current.imageUrl = playlist.imageUrl;
								expanded = current.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the loaded playlist means a later SAVE action writes the
							// expanded one.
							currentPlaylist = expanded; // Needed for save playlist action...
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
