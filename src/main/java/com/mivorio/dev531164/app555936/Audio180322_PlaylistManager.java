/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action string and reporting results as broadcast intents.
 * Each status change is kept in the status field and also committed to a private SharedPreferences
 * entry under STATUS, so the static query methods can read it through any ContextWrapper without a
 * service instance. The static loadedPlaylist is the hand-off between requests: LOAD fills it,
 * EXPAND reads it and replaces it, and SAVE writes it to a file. A CANCEL intent is handled in
 * onStartCommand as soon as it arrives, marking the current loader and expander cancelled and
 * setting a flag that the handler checks.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180322_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and by static callers; it is replaced after a
	 * successful load or expansion and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark this
	 * loader cancelled while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset here, so once set it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio180322_PlaylistManager() {
		super("Audio180322_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns the stored playlist only when it is fresh enough, and a maxAge of zero or less turns
	 * the age check off. With maxAge 86400000 and a timestamp 2 hours old, age is 7200000, so the
	 * result is FRESH; at 25 hours the result is STALE and null. A negative age, from a timestamp
	 * later than now, also counts as stale. If the loader reports cancel or failure, it returns
	 * null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not add to the measured age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;

				long age = now - playlistStore.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistStore.getPlaylist(this);
					setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.FRESH);
				} else {
					setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				// Caught before the IOException clause because it is a subclass, which gives a
				// missing file its own NOT_FOUND status.
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value that setStatus committed, and falls back to UNKNOWN when nothing has been
	 * stored yet; valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		com.mivorio.dev531164.app555936.PlaylistStatus status = com.mivorio.dev531164.app555936.PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = com.mivorio.dev531164.app555936.PlaylistStatus.valueOf(sp.getString(
					"STATUS",
					com.mivorio.dev531164.app555936.PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
	 * early; an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field first and then persists it with commit, which writes at once, so static
	 * getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) return;

		SharedPreferences.Editor spEditor = sp.edit();
		if (spEditor != null) {
			spEditor.putString("STATUS", status.name());
			spEditor.commit();
		}
	}

	/**
	 * Sends the current status field as the STATUS extra, so setStatus must be called before this;
	 * the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String expandedId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		if (expandedId != null)
			intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == com.mivorio.dev531164.app555936.PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == com.mivorio.dev531164.app555936.PlaylistStatus.LOADING ||
				status == com.mivorio.dev531164.app555936.PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == com.mivorio.dev531164.app555936.PlaylistStatus.SAVING ||
				status == com.mivorio.dev531164.app555936.PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load or expansion is
		// cancelled when the service is destroyed.
		if (status != com.mivorio.dev531164.app555936.PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86400000 ms, one day.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast whether or not the playlist could be loaded
						if (playlist != null) {
							if (playlist != null) {

								Intent intent1 = new Intent();
								intent1.setAction(
										"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent1.addCategory("android.intent.category.DEFAULT");
								// Stored before the broadcast is sent, so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								intent1.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intent1);
							}
						} else {

							Intent intent1 = new Intent();
							intent1.setAction(
									"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent1.addCategory("android.intent.category.DEFAULT");
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the loader reported failure without
							// setting a status.
							intent1.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							intent1.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent1);
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String expandedId = null;
				// Copied to a local so that a concurrent setLoadedPlaylist cannot swap the source
				// partway through the expansion.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					expandedId = sourcePlaylist.id;
					// Each of these ids must name a string array resource, because all four arrays
					// are read and passed to the expander together.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a filename other than the empty string; a null
					// filename passes this test and is then rejected inside savePlaylist.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so a CANCEL that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {

							Resources res = getResources();
							if (res != null) {

								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (playlistExpander != null) {

									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Copies metadata from the source so the expanded playlist
									// keeps its description, author, image and status.
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.status = sourcePlaylist.status;

									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
					// Checked after expand, so a cancel that arrives during expansion takes
					// precedence over the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
					} else {
						if (playlist != null) {

							// EXPANDED is set and broadcast before the optional save, so receivers
							// learn of the expansion even if the save later fails.
							setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.EXPANDED);
							if (playlist != null) {

								Intent intent1 = new Intent();
								intent1.setAction(
										"com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent1.addCategory("android.intent.category.DEFAULT");
								loadedPlaylist = playlist;
								intent1.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(intent1);
							}

							if (saveAfter)
								savePlaylist(playlist, filename);
						} else {
							setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedId);
						}
					}
				} else {
					// No playlist has been loaded yet, so there is nothing to expand and no id to
					// report.
					setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, but this call marks the state before the
				// null and filename checks run.
				setStatus(com.mivorio.dev531164.app555936.PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, so a CANCEL takes effect at once rather
		// than waiting behind the request now being handled. The intent is still passed to super
		// and later reaches onHandleIntent, where CANCEL does nothing.
		if (intent != null && "com.mivorio.dev531164.app555936.Audio180322.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
