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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are shared between the
 * two.
 */
public class Audio180352_PlaylistManager extends IntentService {
	/**
	 * Current loaded, saved, or expanded playlist
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * loads/saves playlists
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * expands tracks from resources
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * true when cancelling the current operation (loading, expanding, saving)
	 */
	private volatile boolean cancelled = false;
	/**
	 * status of current playlist operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio180352_PlaylistManager() {
		// The name given here is used for the worker thread.
		super("Audio180352_PlaylistManager");
	}

	/**
	 * Return the currently-loaded playlist
	 * @return current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives this service instance and is shared with every
		// caller in the process.
		return currentPlaylist;
	}


	/**
	 * Convenience method to load a playlist synchronously.
	 * @param playlistFilename name of playlist file on internal storage
	 * @param staleAfterMS if >0, playlist is stale when older than this many milliseconds
	 * @return playlist loaded or null if it was not loaded
	 */
	
	private Playlist loadPlaylist(String playlistFilename, long staleAfterMS) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;

		try {
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);

			// *Don't* load if the loader was cancelled or failed.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;

			// playlistLoader.timestamp is the save time in milliseconds; with staleAfterMS
			// 86,400,000, an age of 90,000,000 is stale, and a negative age (a stamp in the
			// future) is also stale.
			final long age = now - playlistLoader.timestamp;
			// staleAfterMS of zero or less turns the age check off, so any opened file is read.
			if (staleAfterMS > 0 && (age < 0 || age > staleAfterMS))
				// Playlist is out of date, so it is not loaded.
				setStatus(PlaylistStatus.STALE);
			else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must stay the same as in setStatus.
        final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS")) {
                // A stored name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	/**
	 * Set the current playlist without loading/expanding/saving.
	 * @param playlist Playlist to use as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
		
	}

	
	/**
	 * Convenience method to save a playlist synchronously.
	 * @param playlist Playlist to save
	 * @param playlistFilename name of playlist file on internal storage
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if ((null == playlist) || (null == playlistFilename) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);

			final Intent saved = new Intent();
			saved.setAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
			sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	// Sets status in persisting shared preferences and current status variable for this object.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if(edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a later getStatus from another component sees
				// the new value.
				edit.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so every caller must call setStatus
		// before broadcastError.
		errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (null != playlistFilename)
		  errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
		if (null != playlistId)
		  errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}
	/**
	 * Is the background Service currently expanding a playlist from resources?
	 * @return true if the stored status is EXPANDING
	 */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	/**
	 * Is the background Service currently loading or expanding?
	 * @return true if the stored status is LOADING or EXPANDING
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	/**
	 * Is the background Service currently saving or expanding?
	 * @return true if the stored status is SAVING or EXPANDING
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
		// A save in progress is never cancelled here, so a write is not interrupted when the
		// service stops.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader) {
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (null != playlistExpander) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				// Cancel the expand operation
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			// LOAD requested?
			if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// The default of one day is 86,400,000 ms, which fits in an int; a 30-day product
				// (2,592,000,000) would overflow before widening to long.
				long staleAfterMS = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 /* 1 day */);

				if ((null != playlistFilename) && (!"".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, staleAfterMS);

					// A result is reported only if neither the cancel flag nor the loader or
					// expander reports cancellation.
					if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled())) {
						if (null != playlist) {
							if (null != playlist) {
								final Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								loaded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(loaded);
							}
						} else {
							final Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
							notLoaded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}

			// EXPAND requested?
			} else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the resource IDs of the tracks to use
				final Playlist playlist = Audio180352_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives ID 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist.
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String playlistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean doSave = ("".equals(playlistFilename) ? false : intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Create the playlist
					Playlist newPlaylist = null;
					// A CANCEL that arrived before this intent ran stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] tracks = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								playlistExpander.description = playlist.description;
								playlistExpander.status  = playlist.status;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								newPlaylist = playlistExpander.expand(files, tracks, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander is reported as
					// cancelled even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != newPlaylist) {
							final Intent expanded = new Intent();
							expanded.setAction("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expanded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expanded);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (doSave)
							savePlaylist(newPlaylist, playlistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			// SAVE requested?
			} else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none is set, the result is ERROR_SAVING.
				savePlaylist(Audio180352_PlaylistManager.currentPlaylist, playlistFilename);

			// CANCEL requested?
			} else if ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, as soon as it arrives instead of waiting
		// behind queued work; onHandleIntent ignores it.
		if ((null != intent) && ("com.mivorio.dev531164.app555936.Audio180352.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;

			// Cancel any background tasks
			if (null != this.playlistLoader) {
				// Set directly from the main thread while the worker may still be using the
				// loader.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a pending or running expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
