/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. ACTION_LOAD reads a
 * saved playlist file and checks its age. ACTION_EXPAND rebuilds the current playlist from four
 * string-array resources and can then save it. ACTION_SAVE writes the current playlist to a file.
 * The resulting playlist is kept in a static field that other classes read through getPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * readStatus works without the service instance. Results go out as broadcasts; ACTION_CANCEL is
 * caught in onStartCommand so it can stop a loader or expander that is already running.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180301_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	
	
	//These are ONLY used by ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	
	//Broadcasts sent by this service...
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped service for
	 * as long as the process lives; load, expand and setPlaylist replace it.
	 */
	private static Playlist playlist = null;
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
	 * volatile; the expand branch checks it before any work and the load branch checks it after
	 * loading.
	 */
	private volatile boolean cancelled = false;
	static final String PLAYLIST_PREFS = "com.mivorio.dev531164.app555936.Audio180301.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus; onDestroy, sendError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// One day, in milliseconds
	public static final long DEFAULT_MAX_AGE = 86400000L;

	static final Playlist getPlaylist() {
		return playlist;
	}
	/**
	 * These checks read the persisted status rather than the field, so a component that has no
	 * reference to the service can still ask about its state.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static final void setPlaylist(Playlist value) {
		playlist = value;
	}
	
	public Audio180301_PlaylistManager() {
		super("Audio180301_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; only setStatus writes it, using name(), so
	 * valueOf gets back a constant of the enum.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}


	@Override
	public void onDestroy() {
		// A loader created for saving is left running while the status is SAVING, so a write is
		// not cut short; in every other state a pending or running loader is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty filename ends the request with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if (filename != null && !"".equals(filename)) {
					Playlist list = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over any result: even a playlist that loaded
					// fully is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (list != null) {
						if (list != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver that calls getPlaylist sees the new list; the status stays
							// FRESH, as loadPlaylist set it.
							playlist = list;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// No list and no cancellation: EXTRA_STATUS carries the status that
						// loadPlaylist left, for example STALE or NOT_FOUND, so a receiver can
						// tell an old file from a missing one.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist's id, title and metadata; if there is
				// no playlist, it ends with ERROR_EXPANDING and no id.
				final Playlist old = playlist;
				String id = null;
				if (old != null) {
					id = old.id;
					// All four ids must name string-array resources; a missing extra falls back to
					// 0, which is not a valid resource id.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// A null filename passes this test, but savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist list = null;
					// Checked before expanding, so a cancel that arrived first skips the resource
					// reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, old.id);
						return;
					} else if (old != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(old.id, old.title);
							
							if (expander != null) {
								final String[] filez = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descr = res.getStringArray(descrId);
								final String[] types = res.getStringArray(typesId);
								// These fields are copied so that the expanded playlist keeps the
								// image, author, description and status of the old one.
								expander.imageUrl = old.imageUrl;
								expander.author = old.author;
								expander.description = old.description;
								expander.status = old.status;
								list = expander.expand(filez, titles, descr, types).getPlaylist();
							}
						}
					}
					// A cancel during expand() is reported with the old playlist's id, and the
					// static playlist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, id);
					} else if (list != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (list != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = list;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast within the same intent, so
						// the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist currently holds; if the playlist or the
				// filename is null, the request ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else {
				// Cancellation has already taken effect in onStartCommand when the intent arrived;
				// by the time the queued intent reaches here, nothing is left to do.
				if (ACTION_CANCEL.equals(action)) {
				}
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy.
	 * Cancel therefore flags the running loader and expander at once. stopSelf leads to onDestroy,
	 * which cancels anything still pending. The cancel intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it does not wait behind queued intents
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. For example, with maxAge 86400000
	 * and a file last modified 90000000 ms before currTime, fileAge exceeds maxAge, so the status
	 * becomes STALE and the result is null. A negative age also counts as stale, and a maxAge of 0
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist retval = null;
		
		//Load Playlist from saved file...
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so time spent loading does not add to the file's age.
				final long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is already cancelled or has failed, nothing is built and the status
				// stays LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long lastModified = loader.timestamp;
					final long fileAge = currTime - lastModified;
					final boolean stale = (maxAge > 0L && (fileAge < 0 || fileAge > maxAge));
					if (stale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.getPlaylist(this);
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
		
		return retval;
	}

	/**
	 * Each call ends in exactly one broadcast: PLAYLIST_SAVED after a successful write, or,
	 * through the shared fallthrough below, ERROR_SAVING for bad arguments or an IOException.
	 */
	private void savePlaylist(Playlist pListToSave, String filename) {
		if (pListToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist to save; together with
			// the SAVING status, this lets onDestroy leave the write alone.
			loader = new PlaylistLoader(pListToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The field is set first and commit writes synchronously, so readStatus in another component
	 * sees the new value as soon as this returns; blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * EXTRA_STATUS comes from the current status field, so callers set the status before calling
	 * this; filename and id are added only when they are non-null.
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
}
