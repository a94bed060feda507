/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step's status in a volatile field and in private SharedPreferences, so other components can poll
 * it through readStatus and the is… helpers. onHandleIntent dispatches on the action: LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist out. Results
 * go out as broadcasts, and a successful load or expand replaces currentPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread, so it can flag a loader or expander that is already
 * running.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180304_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND on this instance
	 * is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field holds the loader for loading and the one for saving, so CANCEL and onDestroy
	 * act on whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Static, so it outlives a single service instance; EXPAND reads its source from here and SAVE
	 * writes it.
	 */
	private static Playlist currentPlaylist;

	static Playlist currentPlaylist() { return currentPlaylist; }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; any stored value comes from setStatus as
	 * an enum name, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audio180304_PlaylistManager() {
        super("Audio180304_PlaylistManager");
    }

    @Override
    public void onCreate() {
		super.onCreate();
    }

	@Override
	public void onDestroy() {
		// if we are saving, we don't want to stop loading here
		if (status != PlaylistStatus.SAVING) {
			// if we are loading
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// if we are expanding
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Super still queues the intent, so a CANCEL also reaches onHandleIntent later, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Defaults to one day; loadPlaylist treats zero or a negative value as no age
				// limit.
				long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches the loader: status becomes
				// ERROR_LOADING and the error broadcast carries no filename.
				if ((filename != null) && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked only after loading finishes, so a playlist loaded
					// after CANCEL is dropped and currentPlaylist keeps its old value.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Status stays FRESH as loadPlaylist left it; there is no separate
								// loaded status.
								final Intent doneIntent = new Intent();
								doneIntent.setAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_LOADED");
								doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// update the current Playlist
								currentPlaylist = playlist;
								doneIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(doneIntent);
							}
						}
						else {
							// issue a broadcast that we were unable to load the playlist
							final Intent doneIntent = new Intent();
							doneIntent.setAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why the load gave no playlist;
							// if the loader reports failure without throwing, status is still
							// LOADING.
							doneIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							doneIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(doneIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand a Playlist which already has its source loaded
				final Playlist playlist = currentPlaylist;
				// The source playlist's id; error broadcasts use it, while the success broadcast
				// uses the new playlist's own id.
				String newPlaylistId = (playlist != null) ? playlist.id : null;
				final Playlist newPlaylist;
				if (playlist != null) {
					// A missing extra leaves the id at 0, and Resources.getStringArray throws
					// NotFoundException for it, so callers must pass all four ids.
					final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int dscrpResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tracktResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String expandedOutputFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!("".equals(expandedOutputFilename)) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						saveAfterExpanding = true;
					// Cancelled before expanding starts: it is reported here, and the status check
					// at the later cancel test keeps it from being reported twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						newPlaylist = null;
					}
					else {
						final Resources resources = (playlist != null) ? getResources() : null;
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] dscrpsArray = resources.getStringArray(dscrpResId);
								final String[] tracksArray = resources.getStringArray(tracktResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								final Playlist.PlaylistExpander expanded = expander.expand(filesArray, titlesArray, dscrpsArray, tracksArray);
								newPlaylist = expanded.getPlaylist();
							}
							else
								newPlaylist = null;
						}
						else
							newPlaylist = null;
					}
					// Also catches a cancel that arrives from the main thread while expand runs.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, newPlaylistId);
						}
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// update the current Playlist
							currentPlaylist = newPlaylist;
							doneIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(doneIntent);
						}
						// Runs only after the EXPANDED broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the newly created, expanded playlist
							savePlaylist(newPlaylist, expandedOutputFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
				else {
					// With no current playlist there is no id or filename to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.action.CANCEL".equals(action)) {
				// Don't need to do anything here
			}
		}
    }

	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		// load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading starts, so the time the load takes is not counted in the
				// age.
				long created = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// if we have a max age for playlists, check if the playlist is too old
					long age = created - loader.timestamp;
					// Example: a timestamp two hours old gives an age of 7,200,000 ms, which is
					// within the default 86,400,000, so the playlist is FRESH. A timestamp in the
					// future makes age negative, so it is STALE.
					if ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ee) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else
			playlist = null;

		return playlist;
	}

	/**
	 * Saves through a PlaylistLoader that wraps the given playlist. A null playlist or a null or
	 * empty filename is rejected before any loader is made.
	 */
	private void savePlaylist(Playlist playlist, String expandedOutputFilename) {
		boolean needsBroadcastError = false;
		if ((playlist == null) || (expandedOutputFilename == null) || ("".equals(expandedOutputFilename))) {
			needsBroadcastError = true;
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, expandedOutputFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", expandedOutputFilename);
					sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					needsBroadcastError = true;
				}
			}
		}
		// Sent only after setStatus, so the STATUS extra reads ERROR_SAVING.
		if (needsBroadcastError)
			broadcastError(expandedOutputFilename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call that follows this one sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the status first; null filename and
	 * id extras are left out.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev531164.app555936.Audio180304.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		if (expandedPlaylistId != null)
			errorIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		sendBroadcast(errorIntent);
	}
}
