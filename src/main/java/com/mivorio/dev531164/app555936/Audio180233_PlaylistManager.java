/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread and announces
 * each outcome with a broadcast. Each stage is recorded as a PlaylistStatus, both in a field and
 * in shared preferences, so other components can poll progress through the static readers. A
 * static playlist carries data between requests: LOAD fills it, EXPAND reads it and replaces it
 * with the expanded result, and SAVE writes it out. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the loader or expander still running on the worker.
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

import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180233_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each request and service instance; it is set by LOAD, EXPAND or
	 * setLoadedPlaylist, and read by EXPAND and SAVE. It stays null until one of these sets it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value persisted under STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy, on the main
	 * thread, can flag whatever is running on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Only ever set to true, in onStartCommand when a CANCEL intent arrives.
	 */
	private volatile boolean cancelled = false;
	
	public Audio180233_PlaylistManager() {
		super("Audio180233_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns the playlist only when loading finishes uncancelled and unfailed and the file is
	 * young enough; otherwise it returns null. A maxAgeInMS of zero or less turns off the age
	 * check, and a timestamp later than now (negative diff) counts as stale. For example, with a
	 * max age of 86,400,000 ms, a file stamped 7,200,000 ms ago gives FRESH and one stamped
	 * 90,000,000 ms ago gives STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMS) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled or failed, no status is set here, so the caller's
				// LOADING remains.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long loadedAt = loader.timestamp;
						long diff = now - loadedAt;
						if ( maxAgeInMS <= 0 || (diff >= 0 && diff <= maxAgeInMS)) {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers need no reference to the service; it
	 * returns UNKNOWN when nothing has been stored. A stored name with no matching constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio180233_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException from save all fall through to ERROR_SAVING and the
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and commits synchronously, so readStatus elsewhere sees the new stage at
	 * once. It must run before broadcastError, which reports the current field.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever status was set just before this call; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		boolean isExpanding = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING counts here, and in isSaving, so both report true during an expansion.
	 */
	static boolean isLoading(final ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running or pending loader is marked cancelled unless a save is in progress, so teardown
	 * leaves a save alone; the expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time on the worker thread, so LOAD, EXPAND and SAVE never overlap
	 * within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge) ;
					// Cancellation from the CANCEL flag, the loader, or an expander left from an
					// earlier EXPAND in this instance all end as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//Playlist load has been cancelled, broadcast the failure
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						//Not cancelled
						if (playlist != null) {
							//Playlist successfully loaded, broadcast that it's loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							//Playlist failed to load, broadcast that it wasn't loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever shared playlist a prior LOAD, EXPAND or setLoadedPlaylist
				// left; with none, it ends in ERROR_EXPANDING with neither filename nor id.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					final Playlist expandedPlaylist;
					// These four string-array resource ids supply the data, titles, descriptions
					// and track types that are passed to the expander.
					final int expandDataRes = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int expandLabelRes = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int expandDescriptionRes = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int expandTrackTypeRes = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename still passes the emptiness test; savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						//Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] expandData = resources.getStringArray(expandDataRes);
									String[] expandLabels = resources.getStringArray(expandLabelRes);
									String[] expandDescriptions = resources.getStringArray(expandDescriptionRes);
									String[] expandTrackTypes = resources.getStringArray(expandTrackTypeRes);
									
									// Copies the source playlist's metadata to the expander so the
									// expanded playlist keeps it.
									expander.status = sourcePlaylist.status;
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.imageUrl = sourcePlaylist.imageUrl;
									
									expandedPlaylist = expander.expand(expandData, expandLabels, expandDescriptions, expandTrackTypes).getPlaylist();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// If the expander was cancelled during expand, the cancellation outcome is
					// reported instead of the result.
					if (expander != null && expander.isCancelled()) {
						//Playlist expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						//Not cancelled
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								//Broadcast playlist is expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getLoadedPlaylist sees the expanded version.
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// Saving comes after the PLAYLIST_EXPANDED broadcast, so listeners get
							// that first and then PLAYLIST_SAVED or the error.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							//Expanding failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and checks the playlist and filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so CANCEL reaches work
	 * already in progress rather than waiting behind it. The intent still goes to super, and its
	 * queued copy does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180233.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
