/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. The resulting playlist goes into a static field
 * that other classes read and write through getCurrentPlaylist and setCurrentPlaylist. Each stage
 * records its status in a volatile field and in shared preferences, so the static helpers can
 * query it from any Context. Cancel intents are caught in onStartCommand on the main thread before
 * they are queued; the handler sets a flag and stops the running loader or expander. Expansion
 * works on whatever playlist is current, using string arrays whose resource IDs come from the
 * intent.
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

public class Audio180314_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by outside callers. It is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The CANCEL intent sets this on the main thread and the worker reads it, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running jobs are held in fields so that onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Audio180314_PlaylistManager() {
        super("Audio180314_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Defaults to one day; loadPlaylist skips the age check when this is zero or
				// negative.
				final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filePath != null) && !"".equals(filePath)) {
					pl = loadPlaylist(filePath, maxAge);
					// Cancellation is checked only after the load returns, from any of three
					// sources, so a playlist read just before a cancel is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (pl != null) {
						if (pl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is assigned before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = pl;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(broadcast);
						}
					} else {
						// pl is null here, so the broadcast carries whatever status loadPlaylist
						// left, such as STALE or NOT_FOUND.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filePath);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied once, so a concurrent setCurrentPlaylist cannot
				// change the playlist partway through expansion.
				final Playlist plToExpand = currentPlaylist;
				if (plToExpand != null) {
					final String plIDToExpand = plToExpand.id;
					final int fileResID = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResID = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResID = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAsFile = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// Only an empty name turns off saving here; a null name still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveAsFile)) ? false : intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPL = null;
					// A cancel that arrived earlier ends the intent before any work, so none of
					// the later broadcasts are sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
						return;
					} else if (plToExpand != null) {
						final Resources r = getResources();
						if (r != null) {
							// The expander is stored before expand runs so a cancel can reach it
							// mid-run; it copies status, description, author and imageUrl from the
							// source.
							expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.title);
							if (expander != null) {
								final String[] files = r.getStringArray(fileResID);
								final String[] titles = r.getStringArray(titleResID);
								final String[] descrs = r.getStringArray(descrResID);
								final String[] trackTypes = r.getStringArray(trackTypesResID);
								expander.status = plToExpand.status;
								expander.description = plToExpand.description;
								expander.author = plToExpand.author;
								expander.imageUrl = plToExpand.imageUrl;
								expandedPL = expander.expand(files, titles, descrs, trackTypes).getPlaylist();
							}
						}
					}
					// This is checked before the success branch, so a cancelled expansion is never
					// published, even if it returned a playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plIDToExpand);
					} else if (expandedPL != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPL != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPL;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPL.id);
							sendBroadcast(broadcast);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// so the status then moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPL, saveAsFile);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plIDToExpand);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With a null current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker; the
			// CANCEL intent is still queued below, and the handler ignores it.
			if ("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// The state is set directly, and the loader's own checks are what stop it.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the save job, so an active save is exempt and is not cut off
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		super.onDestroy();
	}

	
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist out = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With maxAge one day and a timestamp two days old, age exceeds maxAge and the
					// playlist is STALE, so out stays null. A timestamp in the future gives a
					// negative age and is also stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						out = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to keep NOT_FOUND apart from general errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return out;
	}

	/**
	 * Reads the last status saved by setStatus, defaulting to UNKNOWN when none has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so the
	 * stored value is updated before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio180314_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist pl, String filePath) {
		if ((pl == null) || (filePath == null) || ("".equals(filePath))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist and replaces the field, so a cancel during a save
			// acts on this instance.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filePath);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}
	
	/**
	 * The current status name is always included; the filename and playlist ID are added only when
	 * non-null.
	 */
	private void broadcastError(String filePath, String plId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180314.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filePath);
		if (plId != null)
			broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", plId);
		sendBroadcast(broadcast);
	}

}
