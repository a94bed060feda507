/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one intent at a
 * time, and reports each step both as a status in private SharedPreferences and as broadcasts.
 * LOAD reads a file through PlaylistLoader and rejects it when older than a maximum age. EXPAND
 * builds a new playlist from the static currentPlaylist plus four string-array resources through
 * PlaylistExpander, and can then save it. SAVE writes currentPlaylist, so EXPAND and SAVE depend
 * on an earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, which sets the volatile flags the worker checks.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180313_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist; a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
	 * broadcast report this copy, while other components read the persisted one through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on another thread, can mark the
	 * current load as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Set once a cancel request has been received.
	private volatile boolean cancelled;

	public Audio180313_PlaylistManager() {
		super("Audio180313_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough. Otherwise it
	 * returns null and records why as STALE, NOT_FOUND or ERROR_LOADING, or leaves the status
	 * unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist currentPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Loading was cancelled or failed; no playlist is returned.
				} else {
					long ageOfPlaylistFile = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off, and a negative age
					// (timestamp after now) counts as stale. Example: with maxAge 86,400,000 and a
					// file stamped 90,000,000 ms before now, the age exceeds maxAge, so the status
					// becomes STALE and null is returned.
					if (maxAge > 0
							&& (ageOfPlaylistFile < 0 || ageOfPlaylistFile > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						currentPlaylist = playlistFile.getPlaylist(this);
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
		return currentPlaylist;
	}

	/**
	 * With no prefs or no stored key the result is UNKNOWN; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180313.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty name goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save sets SAVED, broadcasts PLAYLIST_SAVED with the file name and
	 * returns; an IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist != null && playlistFileName != null
				&& !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast an intent to let the client know that the
				// playlist was saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
						playlistFileName);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531164.app555936.Audio180313.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers set the error status first; the
	 * file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String attemptedPlaylistFileName,
			String attemptedExpandedPlaylistId) {
		// Broadcast an intent to let the client know about the error.
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS",
				status.name());
		if (attemptedPlaylistFileName != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
					attemptedPlaylistFileName);
		}
		if (attemptedExpandedPlaylistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
					attemptedExpandedPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These three predicates compare the persisted status with the busy states, so they answer
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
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

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load that is pending or running is marked cancelled, but not while saving, so an
		// ongoing save is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// With no max-age extra the limit defaults to one day.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);

					// Checked after loading returns: the CANCEL flag or a cancelled loader or
					// expander reports CANCELLED_LOADING instead of any result.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast an intent to let the client know
								// that the playlist was loaded.
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
										playlistFileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast an intent to let the client know about
							// the
							// error.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist recorded, such as STALE or
							// NOT_FOUND, or LOADING when the loader reported cancelled or failed.
							broadcastIntent.putExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME",
									playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion starts from the shared playlist; with none, the result is
				// ERROR_EXPANDING and an error broadcast with neither name nor id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String attemptedExpandedPlaylistId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String playlistFileName = intent
							.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// Needs the flag and a name that is not empty; a null name passes this test
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra(
									"com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, attemptedExpandedPlaylistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							String playlistId = playlistToExpand.id;
							String playlistTitle = playlistToExpand.title;
							// The expander takes the source playlist's id and title, and its
							// status, author, image URL and description are copied over before the
							// four arrays are expanded.
							playlistExpander = new Playlist.PlaylistExpander(
									playlistId, playlistTitle);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistExpander.status = playlistToExpand.status;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.description = playlistToExpand.description;
								expandedPlaylist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.getPlaylist();
							}
						}
					}
					// Checked before the result, so a cancel during expansion wins even when
					// expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// The expansion process has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, attemptedExpandedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Broadcast an intent to let the client know
								// that the playlist was expanded.
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(
										"com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving comes after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, attemptedExpandedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String playlistFileName = intent
						.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, playlistFileName);
			} else {
				if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.CANCEL"
						.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180313.PlaylistManager.action.CANCEL"
					.equals(action)) {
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
		// The super call still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
