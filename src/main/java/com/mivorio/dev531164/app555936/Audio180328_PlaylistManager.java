/*
 * An IntentService that, on its worker thread, loads a saved playlist from a file, expands the
 * current playlist from four string-array resources, or saves the current playlist to a file. The
 * single current playlist lives in a static field that LOAD and EXPAND replace and that EXPAND and
 * SAVE read, and other classes reach it through the static getter and setter. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences under "STATUS", so the
 * static isLoading/isExpanding/isSaving queries can read progress from any context. Outcomes go
 * out as default-category broadcasts: loaded, not loaded, expanded, saved, or an error that
 * carries the status name. A CANCEL intent is handled in onStartCommand on the main thread, so it
 * can reach the loader or expander that the worker thread is running.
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

public class Audio180328_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and by its static callers; it is replaced only after
	 * a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * This mirrors the persisted status. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that cancellation on the main thread sees the loader instance that the worker
	 * thread created most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * CANCEL sets this flag and nothing resets it, so it stays true for the rest of this service
	 * instance. LOAD checks it after loading, and EXPAND checks it before starting.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	public Audio180328_PlaylistManager() {
		super("Audio180328_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expansion blocks both.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so callers need no binding; when the key is absent the result is
	 * UNKNOWN. Enum valueOf throws IllegalArgumentException for a stored string that names no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread takes intents
			// one at a time, so a queued cancel would only run after the load or expand it targets
			// had finished.
			if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Enqueues the intent for onHandleIntent, including CANCEL, which matches none of the
		// branches there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any source wins over the result; the expander check also
					// catches an expander cancelled earlier in this same service instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
		            	// The status stays FRESH as loadPlaylist set it. The playlist becomes
		            	// current before the broadcast, so receivers that call getCurrentPlaylist
		            	// see it.
		            	if (playlist != null) {
		            		if (playlist != null) {
		            			final Intent broadcast = new Intent();
		            			broadcast.setAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            			currentPlaylist = playlist;
		            			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		            			sendBroadcast(broadcast);
		            		}
		            	} else {
		            		// The status extra says why nothing was loaded: STALE, NOT_FOUND,
		            		// ERROR_LOADING, or still LOADING when the loader reported failure
		            		// without throwing.
		            		final Intent broadcast = new Intent();
		            		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		            		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		            		sendBroadcast(broadcast);
		            	}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the current playlist, so a concurrent setCurrentPlaylist cannot swap
				// the base part-way through the expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
			
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// Cancelled before any expander was built: report it with the base id and
					// stop.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes the base id and title and copies author,
							// description, status and image URL before expanding with the four
							// parallel arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.status = basePlaylist.status;
								expander.imageUrl = basePlaylist.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				
					// The cancel check comes first, so a cancelled expansion is reported as
					// cancelled even if expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
			
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Current is updated before the broadcast. An optional save then moves
							// the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							currentPlaylist = expanded;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
			
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The in-memory field is set first, so the next broadcast's status extra matches; commit
		// writes synchronously, so getStatus elsewhere sees the change at once.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status name so receivers can tell a cancel from a failure; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field points onDestroy and CANCEL at the loader of this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(saved? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
		
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555936.Audio180328.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; in every other case it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the read itself takes is not counted toward
				// the file's age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// loader.timestamp is the save time in milliseconds. With maxAge
					// 86,400,000 and age 90,000,000, the result is STALE and nothing is read.
					final long age = timeNow - loader.timestamp;
			
					// A non-positive max age means the saved playlist never goes stale
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Also reached when the saved timestamp is later than timeNow, which makes
						// age negative, unless max age is non-positive.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own NOT_FOUND status, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
}
