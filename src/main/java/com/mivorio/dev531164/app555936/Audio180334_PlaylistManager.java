/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and are
 * handled one at a time on the service's worker thread in onHandleIntent, while a cancel request
 * is caught earlier in onStartCommand on the main thread. Each step records its progress as a
 * PlaylistStatus, kept both in a volatile field and in shared preferences so other components can
 * poll it through the static readStatus helpers. The loaded or expanded playlist is held in the
 * static currentPlaylist and announced by broadcast. Expanding and saving read that same playlist,
 * so a load or setCurrentPlaylist must come first.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager is responsible for loading, expanding and saving a Playlist in a worker thread.
 */
public class Audio180334_PlaylistManager extends IntentService {
    /**
     * Shared preferences file holding the single "STATUS" key, written by setStatus and read by
     * readStatus; it is opened with mode 0, which is MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, all sent with CATEGORY_DEFAULT: loaded and saved carry the filename,
     * expanded carries the playlist id, not-loaded carries the status name and filename, and error
     * carries the status name plus the filename and id when known.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev531164.app555936.Audio180334.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Expand only: when true and the filename extra is not empty, the expanded playlist is saved
	 * right after the expanded broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	/**
	 * Load only: the largest accepted age of the stored playlist, defaulting to 86,400,000 ms
	 * (1000 * 60 * 60 * 24, one day); zero or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile; no
	 * shown code clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus, mirrored in shared preferences and copied into not-loaded
	 * and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader for the current load or save, replaced on each loadPlaylist or savePlaylist call and
	 * also touched from onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance and can be read elsewhere in the
	 * package; it is set after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf maps the stored name back, which
     * round-trips because setStatus stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus result = readStatus(wrapper);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus result = readStatus(wrapper);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING; 
	}


    public Audio180334_PlaylistManager() {
        super("Audio180334_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save also runs through loader, so the SAVING check keeps onDestroy from marking a save
		// as cancelled; only pending or running work is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || (expander.isRunning()))) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Load the playlist from a filename
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default one-day limit, a playlist stored 2 hours ago loads as
				// FRESH, while one stored 25 hours ago is STALE, loadPlaylist returns null and a
				// not-loaded broadcast with status STALE is sent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Results are dropped if a cancel arrived during the load, whether it shows
					// through the flag, the loader or an expander left from an earlier expand.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the playlist in a static variable
	                            setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, such as NOT_FOUND, STALE
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename ends the request before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				String id = null;
				// Expanding needs a playlist already held in currentPlaylist; without one the
				// request ends with ERROR_EXPANDING.
				if (sourcePlaylist != null) {
					id = sourcePlaylist.id;
					// The four ids default to 0; each must name a string-array resource, and the
					// arrays go to expand in the order files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that came in before expanding starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander builds a new playlist under the source's id and
								// title, so the other header fields are copied over before expand
								// runs.
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.status = sourcePlaylist.status;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs; that outcome wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source in currentPlaylist, so a
							// later save writes the expanded one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
				// null or the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander while onHandleIntent is still busy; the cancel intent is then still queued
		// and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileElapsedTime = now - loader.timestamp;
					// A negative elapsed time, a timestamp later than now, counts as stale unless
					// maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (fileElapsedTime >= 0 && fileElapsedTime <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException unhandled) {
				unhandled.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }

	private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
		if (playlist != null && savePlaylistFilename != null && !"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, savePlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
					sendBroadcast(broadcastIntent);
					// Returning on success means the error path below runs only when validation
					// fails or save throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}

    private void setStatus(final PlaylistStatus statusUpdate) {
		status = statusUpdate; 
		// commit() writes synchronously, so the stored status is updated before this method
		// returns.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", statusUpdate.name());
				editor.commit();
			}
		}
    }

    /**
     * Reads the status field, so callers set the error status first; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);			
    }
}
