/*
 * Loads, expands and saves one playlist on the IntentService worker thread, choosing the job by
 * intent action, and reports each outcome with a broadcast. Every status change goes both into a
 * volatile field and into private SharedPreferences under "STATUS", so the static helpers such as
 * getStatus and isLoadingOrExpanding can read it from other components through a ContextWrapper. A
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE read that field, so
 * they need an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is caught in onStartCommand on
 * the main thread, which flags the loader or expander that the worker may be running.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180366_PlaylistManager extends IntentService {
	
	/**
	 * Written by setStatus on the worker thread and read on the main thread in onDestroy;
	 * broadcastError also copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel the expander or
	 * loader that is currently in use.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistFile;
	/**
	 * Set by a CANCEL in onStartCommand, then checked after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with other callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio180366_PlaylistManager() {
		super("Audio180366_PlaylistManager");
		// This initial value stays in memory only; getStatus keeps returning the last persisted
		// value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the loader succeeds and its time is within maxAgeMillisecs. A max age of
	 * zero or less turns off the age check. If the loader reports cancelled or failed, nothing is
	 * built and the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileLoadAge = now - playlistFile.timestamp;
					// With the default max age of one day (86,400,000 ms) and a timestamp two
					// hours old, the age is 7,200,000 ms and gives FRESH. A timestamp later than
					// now gives a negative age and so STALE, unless the age check is off.
					if (maxAgeMillisecs <= 0 || (fileLoadAge >= 0 && fileLoadAge <= maxAgeMillisecs)) {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// File does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not an enum name;
			// setStatus stores only name() values.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
	 * broadcast. A successful save returns early, and an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// When filename is null, broadcastError leaves out the FILENAME extra.
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so every caller sets the error status before calling
		// this.
		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist summary = null;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// When the extra is missing, loaded files older than one day count as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					summary = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that loaded while a
					// CANCEL arrived is dropped and not broadcast.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (summary != null) {
						if (summary != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the previous playlist.
							currentPlaylist = summary;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}					
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported a failure without throwing.
						broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// Each id must name a string array, because getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied onto the expander before expand, so the
								// expanded playlist keeps the source playlist's status, author,
								// description and image.
								playlistExpander.status = playlist.status;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								summary = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// The expander's cancel flag is checked before a null result, so a cancelled
					// expand reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (summary == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (summary != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = summary;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", summary.id);
							sendBroadcast(broadcast);
						}					
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(summary, filename);
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist; if nothing has been loaded or set, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because this runs on the main thread while onHandleIntent may still be
			// busy with an earlier intent. The CANCEL intent is still queued by
			// super.onStartCommand and does nothing when it arrives.
			if ("com.mivorio.dev531164.app555936.Audio180366.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
