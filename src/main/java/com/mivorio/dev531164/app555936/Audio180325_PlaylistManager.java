/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each status change goes into the volatile status field,
 * which broadcasts report. It is also written to shared preferences under STATUS, which the static
 * readStatus helpers read so other components can poll progress. The result lives in the static
 * currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in
 * onStartCommand so it can flag the loader and expander while an earlier request is still running.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180325_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus, and broadcasts copy its name, so setStatus has to
	 * run before each broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so for the rest of this service instance
	 * every later LOAD or EXPAND ends as cancelled.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader for the latest load or save; saving reuses it, which is why onDestroy
	 * leaves it alone while status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no STATUS has been written;
	 * otherwise the stored enum name is turned back into a value with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180325.PlaylistManager", 0);
		if (pref == null) {
			return status;
		}
		if (pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio180325_PlaylistManager() {
		super("Audio180325_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so a CANCEL reaches the loader and expander while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL intents are also passed on and queued, but onHandleIntent matches no action for
		// them and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or less turns off the age check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist tempPlaylist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// If we were cancelled or the playlist file or expander
					// is cancelled, don't use the loaded playlist.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// Cancellation wins over the load result, so a FRESH status set by
						// loadPlaylist is overwritten here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tempPlaylist != null) {
						// Loaded the playlist fully.
						if (tempPlaylist != null) {
							// Notify any listeners.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH from loadPlaylist; the playlist is stored before
							// the broadcast so receivers calling getCurrentPlaylist see it.
							currentPlaylist = tempPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Didn't load the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcastIntent
								.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status
										.name());
						broadcastIntent.putExtra(
								"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				// Expanding needs an existing playlist; without one the request ends in
				// ERROR_EXPANDING with neither filename nor id in the error broadcast.
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, which passes the empty-string test, so
					// with the flag set savePlaylist still runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If we were cancelled, don't expand the playlist.
					if (cancelled) {
						// Didn't expand the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null
							&& getResources() != null) {
						// The expander keeps the old playlist's id, title, status, author,
						// description and image URL; only the entries come from the four string
						// arrays, passed in the order files, titles, descriptions, track types.
						playlistExpander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.title);
						if (playlistExpander != null) {
							final String[] entryFiles = getResources().getStringArray(
									filesResId);
							final String[] entryTitles = getResources()
									.getStringArray(titlesResId);
							final String[] entryDescriptions = getResources()
									.getStringArray(descriptionsResId);
							final String[] entryTrackTypes = getResources()
									.getStringArray(trackTypesResId);
							playlistExpander.status = oldPlaylist.status;
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.imageUrl = oldPlaylist.imageUrl;
							newPlaylist = playlistExpander.expand(entryFiles,
									entryTitles, entryDescriptions, entryTrackTypes)
									.getPlaylist();
						}
					}
					// If the expander was cancelled, don't use the expanded list.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Didn't expand the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						// Didn't expand the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Expanded the playlist fully.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify any listeners.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
						sendBroadcast(broadcastIntent);
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and it sends a second broadcast after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader object is doing the save, so it is not cancelled; a running or
		// pending expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isRunning() || playlistFile
							.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist tempPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Reading the clock before the load keeps the load's own duration out of the age.
				long nowMilliseconds = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load sets no status here, so LOADING stays and null is
				// returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with a maxAge of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age is over the limit, so the status is STALE and null is returned;
					// a timestamp later than now gives a negative age, which is also STALE.
					long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;
					if (maxAgeMilliseconds > 0
							&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						// Playlist file is out of date.
						setStatus(PlaylistStatus.STALE);
					} else {
						// File was loaded.
						tempPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist tempPlaylist, String filename) {
		if (tempPlaylist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistLoader(tempPlaylist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						// Notify any listeners.
						Intent intent = new Intent(
								"com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(
								"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
					// Returns after either save outcome, so the trailing error covers only
					// rejected input.
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180325.PlaylistManager", 0);
		if (pref == null) {
			return;
		}
		SharedPreferences.Editor edit = pref.edit();
		if (edit == null) {
			return;
		}
		edit.putString("STATUS", newStatus.name());
		// commit writes synchronously, so readStatus elsewhere sees the new value before any
		// following broadcast is sent.
		edit.commit();
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either to be absent.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.Audio180325.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status
				.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}
}
