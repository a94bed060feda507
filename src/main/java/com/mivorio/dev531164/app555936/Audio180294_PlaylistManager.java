/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one request at a time. The playlist is held in a static field that
 * other classes read and set through getCurrentPlaylist and setCurrentPlaylist. Each step writes
 * its status to SharedPreferences so getStatus can report it without a service instance. Outcomes
 * are sent as broadcasts. A CANCEL intent is caught in onStartCommand on the main thread and sets
 * volatile flags that the worker checks before and after each job.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180294_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that setStatus writes on every status change and getStatus reads
	 * back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives the service; LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	public Audio180294_PlaylistManager() {
		super("Audio180294_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. setStatus stores only enum names, so valueOf
	 * finds a matching constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so a loader is not marked cancelled
		// while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * This method does:
	 * 1) LOAD?
	 * 2) EXPAND?
	 * 3) SAVE?
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // Default = 24 hrs
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: even a playlist that loaded is dropped and
					// loadedPlaylist keeps its old value.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent actionIntent = new Intent();
								actionIntent.setAction(ACTION_PLAYLIST_LOADED);
								actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								loadedPlaylist = playlist;
								actionIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(actionIntent);
							}
						} else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, FRESH, or still LOADING if the loader
							// failed without throwing.
							final Intent actionIntent = new Intent();
							actionIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							actionIntent.putExtra(EXTRA_STATUS, this.status.name());
							actionIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(actionIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on the current loadedPlaylist; if there is none, it reports
				// ERROR_EXPANDING with no extras.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must name string-array resources, because
					// Resources.getStringArray throws Resources.NotFoundException for an id with
					// no resource, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag to be true and the filename to be
					// non-empty; savePlaylist also rejects a null filename.
					final boolean isWriteExpandedPlaylistToDisk = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					// A cancel that arrived before the work started ends the job here without
					// building an expander.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so a CANCEL arriving during expand can reach it. The
							// new playlist takes the id, title and metadata of the loaded one, and
							// its tracks come from the four arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								this.expander.expandMode = playlist.expandMode;
								this.expander.author = playlist.author;
								this.expander.status = playlist.status;
								this.expander.description = playlist.description;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeStrings).getPlaylist();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// A cancel seen after expand takes priority over any playlist it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent actionIntent = new Intent();
							actionIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers get the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							actionIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(actionIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
						// or ERROR_SAVING.
						if (isWriteExpandedPlaylistToDisk) {
							this.savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current loadedPlaylist; with no playlist or no filename, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = loadedPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No-op (handled in onStartCommand)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the job it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the file is fresh enough. A maxAge of 0 or less turns off the age check.
	 * A negative age, meaning the timestamp is in the future, counts as stale. For example, with a
	 * maxAge of 86,400,000 and a file modified 25 h ago, the age is 90,000,000 ms, so the status
	 * is STALE and the file is not read.
	 */
	private Playlist loadPlaylist(String resOrAssetOrRawFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field before load starts so onStartCommand and onDestroy can mark it
		// cancelled mid-load.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, resOrAssetOrRawFilename);
				// The file is read only when load has finished, that is, when the loader is
				// neither cancelled nor failed.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long loadAgeMillisecs = now - this.loader.timestamp;
					// For example, with maxAge 0 a file of any age is read and the status becomes
					// FRESH.
					if (maxAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		final boolean isWritePlaylistToDisk = playlist != null && filename != null && !"".equals(filename);
		if (isWritePlaylistToDisk) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader that wraps the playlist to write; onDestroy checks
			// for the SAVING status because of this.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent actionIntent = new Intent();
					actionIntent.setAction(ACTION_PLAYLIST_SAVED);
					actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					actionIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(actionIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra comes from the current status, so callers set the error status first.
	 * Filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent actionIntent = new Intent();
		actionIntent.setAction(ACTION_PLAYLIST_ERROR);
		actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		actionIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			actionIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(actionIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a later getStatus from another component reads this
		// value once the call returns.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * Intents
	 */

	static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.LOAD";
	/**
	 * Shared by several actions: the source file for LOAD, the target for SAVE and for saving
	 * after EXPAND, and an echo in broadcasts.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.SAVE";
	
	static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.action.CANCEL";
	
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev531164.app555936.Audio180294.PlaylistManager.broadcast.ERROR";
	
}
