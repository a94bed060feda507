/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and records each step as a PlaylistStatus, both in a volatile field and in shared preferences
 * that the static readStatus helpers read back. LOAD reads a file through a PlaylistLoader and
 * keeps the result only if its save timestamp is within the allowed age. EXPAND builds a new
 * playlist from four string-array resources and copies metadata over from the current playlist.
 * SAVE writes the current playlist to a file. Outcomes go out as broadcasts carrying the filename
 * or playlist id, and a playlist that loads or expands successfully becomes the static current
 * playlist. CANCEL is acted on in onStartCommand, so it can flag a running loader or expander
 * before the queued work finishes.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180340_PlaylistManager extends IntentService {

	public static final String PKG = "com.mivorio.dev531164.app555936.";

	/**
	 * Preferences file and key where setStatus stores the status name and readStatus reads it
	 * back.
	 */
	public static final String PREFS_NAME = PKG + "Audio180340.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

	public static final String LOAD = PKG + "Audio180340.PlaylistManager.action.LOAD";
	public static final String SAVE = PKG + "Audio180340.PlaylistManager.action.SAVE";
	public static final String EXPAND = PKG + "Audio180340.PlaylistManager.action.EXPAND";
	public static final String CANCEL = PKG + "Audio180340.PlaylistManager.action.CANCEL";
	/**
	 * Intent extra holding the filename of the playlist
	 */
	public static final String EXTRA_FILENAME = PKG + "PlaylistManager.extra.FILENAME";
	/**
	 * Carries status.name() on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = PKG + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PKG + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age in milliseconds; LOAD uses DEFAULT_MAX_AGE when this extra is absent.
	 */
	public static final String EXTRA_MAX_AGE = PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening
	 * to long.
	 */
	public static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * Ids of the four string-array resources passed together to the expander; each is read with a
	 * default of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = PKG + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PKG + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
	 * saved under that name.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR = PKG + "Audio180340.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PKG + "Audio180340.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PKG + "Audio180340.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "Audio180340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "Audio180340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances; successful LOAD and EXPAND set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so later requests on this instance see
	 * it too.
	 */
	private volatile boolean cancelled;

	public Audio180340_PlaylistManager() {
		super("Audio180340_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio180340_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			ps = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	/**
	 * These checks use the persisted status rather than the field, so callers need only a context,
	 * not the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when an intent arrives, not when it is handled, so CANCEL takes
	 * effect while onHandleIntent is busy; the CANCEL intent is still queued via super and later
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader is left alone while SAVING, so teardown does not mark an in-progress save
	 * cancelled; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final long maxAgeMillis;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				final Playlist playlist;
				// A missing or empty filename skips loading and reports ERROR_LOADING with no
				// playlist.
				if (filename == null || "".equals(filename)) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns: any cancel flag wins, even over a playlist
					// that did load.
					if (cancelled ||
							(store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the current playlist; the FRESH
							// status set by loadPlaylist is kept.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS carries whatever status loadPlaylist left, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				// Expansion starts from the current playlist; with none, it reports
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				final Playlist expandedPlaylist;
				final String originalPlaylistId;
				if (playlist != null) {
					originalPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist is
					// still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancellation before expansion returns early without creating an expander.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so CANCEL can reach it; the constructor takes
							// only id and title, so the other metadata is copied onto it next.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filepaths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.status = playlist.status;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(filepaths, titles, descriptions, trackTypes).getPlaylist();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// under the original id even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers get that first, then
						// SAVED or an error, with status moving through SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh; otherwise returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or unchanged at LOADING on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before load, so the age is measured from when the request started.
				final long currTime = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					// cancelled or failed; keep playlist null
				} else {
					// store.timestamp is the save time in milliseconds. For example, a file
					// saved two hours ago has an age of 7,200,000, within the default. A
					// maxAgeMillis of 0 or less skips the check; a negative age counts as stale.
					final long age = currTime - store.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The new loader replaces store, and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					// SAVED and its broadcast happen only if save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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
	 * Updates the field and commits synchronously, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences.Editor ed;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Takes its status from the field, so callers set the status first; filename and id are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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
