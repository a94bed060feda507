/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome by broadcast. The static loadedPlaylist
 * passes data between requests: a load stores its result there, an expand reads it and replaces it
 * with the expanded playlist, and a save writes whatever it holds, so expand and save depend on an
 * earlier successful load. Each step records a PlaylistStatus both in the volatile field and in
 * private shared preferences, and the static helpers read it from there. Cancel requests are acted
 * on in onStartCommand, which flags the current loader and expander while the worker thread checks
 * those flags after each step.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio180351_PlaylistManager extends IntentService {
	/**
	 * Every broadcast built from this prefix also carries CATEGORY_DEFAULT, so receivers filter on
	 * the full action name.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.broadcast."; //$NON-NLS-1$
	private static final String ACTION_PREFIX = "com.mivorio.dev531164.app555936.Audio180351.PlaylistManager.action."; //$NON-NLS-1$

	/**
	 * Name of the preferences file that holds the last status under the key "STATUS". setStatus
	 * writes it and readStatus reads it, so both must use this name.
	 */
	private static final String PREF_PREFIX = "com.mivorio.dev531164.app555936.Audio180351.PlaylistManager"; //$NON-NLS-1$

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; //$NON-NLS-1$

	/**
	 * Carries a PlaylistStatus constant name in error and not-loaded broadcasts, read back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * A load without this extra defaults to one day. A value of zero or less turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 * These four extras are ids of string-array resources passed to the expander, and each
	 * defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * Both are volatile because onStartCommand and onDestroy change their cancel state on the main
	 * thread while the worker thread runs them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts report this value, so each path calls setStatus before it calls broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives any one service instance and other classes can reach it
	 * through the accessors below.
	 */
	private static Playlist loadedPlaylist;

	/** Creates the service, naming its worker thread after the class. */
	public Audio180351_PlaylistManager() {
		super(Audio180351_PlaylistManager.class.getSimpleName());
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Loads the playlist from a cached file, unless the file is older than the given age.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so that a cancel arriving on the main thread can reach the running
		// load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the moment
				// of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
				// If the loader is cancelled or has failed at this point, null is returned and the
				// status set by the caller is left as it is.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit of 86,400,000 ms and a file written 25 hours
					// earlier, the difference is 90,000,000 ms, so the status is STALE and null is
					// returned. A negative difference, meaning a timestamp in the future, also
					// counts as stale.
					final long timeSinceModification = now - loader.timestamp;
					if((maxAgeMillis > 0) && ((timeSinceModification < 0) || (timeSinceModification > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) { //$NON-NLS-1$
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if((playlist != null) && (filename != null) && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field. While the status is SAVING, onDestroy does not mark this loader
			// cancelled, so a save in progress is left to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only through a
				// failed guard or an IOException.
				return;
			} catch(final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is stored with commit, which writes synchronously, so a readStatus call from
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if(prefs != null) {
			final Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", newStatus.name()); //$NON-NLS-1$
				edit.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow for either being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the stored status rather than the field, so callers outside the service
	 * can query it without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING so that destroying the service does not abandon a playlist that is
		// being written.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up
	 * anything else. When all requests have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole of this request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if((filename != null) && !"".equals(filename)) { //$NON-NLS-1$
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns. A cancel flag, a cancelled loader or a
					// cancelled expander overrides any loaded result.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// With no playlist, the not-loaded broadcast carries the status left by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without throwing.
						if(newPlaylist != null) {
							if(newPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers can
								// read it through getLoadedPlaylist.
								loadedPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This is a local copy of the static field; the static is replaced only at the
				// EXPANDED step.
				final Playlist loadedPlaylist = Audio180351_PlaylistManager.loadedPlaylist;
				if(loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set, savePlaylist
					// later rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expanding begins ends the request with
					// CANCELLED_EXPANDING and no expansion.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if(loadedPlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								// Kept in the field so that onStartCommand or onDestroy can call
								// cancel while expand is running on this thread.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if(expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
									// The playlist-level metadata is copied over so the expanded
									// playlist keeps it; only the tracks come from the resource
									// arrays.
									expander.description = loadedPlaylist.description;
									expander.author = loadedPlaylist.author;
									expander.imageUrl = loadedPlaylist.imageUrl;
									expander.status = loadedPlaylist.status;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).getPlaylist();
								}
							}
						}
					}

					// Cancellation is checked first, so a cancelled expand is reported as
					// cancelled even if expand returned a playlist.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so a later
							// SAVE request writes the expanded version.
							Audio180351_PlaylistManager.loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing has been loaded, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = Audio180351_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist re-checks the playlist and filename and broadcasts an error if
				// either is missing.
				savePlaylist(loadedPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Allows stopping the service.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@SuppressWarnings("boxing")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect
		// immediately instead of waiting behind the request in progress.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels the loader and
				// expander again if they are still running or pending.
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel also reaches onHandleIntent later,
		// where that action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
