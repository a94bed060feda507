/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. The result is kept in the static currentPlaylist, which is the input to
 * both expand and save. A load reads a file through PlaylistLoader and rejects it when its stored
 * timestamp is too old. An expand builds a full playlist from the current one plus four
 * string-array resources, and may save it afterwards. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, and the static helpers read it from there. Cancel
 * requests are handled in onStartCommand on the main thread, so they reach work that is already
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

public class Audio180354_PlaylistManager extends IntentService
{
	/**
	 * Routed by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.action.CANCEL";

	final static String PLAYLIST_PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager";

	final static String PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_SAVED"; // for file saving, not expanding
	final static String PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_ERROR = "com.mivorio.dev531164.app555936.Audio180354.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras read from requests; FILENAME, STATUS and PLAYLIST_ID are also put on outgoing
	 * broadcasts.
	 */
	final static String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so any later load or expand handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance and is shared with other components through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio180354_PlaylistManager() {
		super(Audio180354_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// During saving, loader holds the playlist being written, so it is left to finish instead
		// of being marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { // don't cancel if saving, let it finish
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander in use now instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent matches none of its branches for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The load counts as cancelled if the flag is set, or if the loader or an
					// expander left by an earlier expand reports it.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent onLoadedIntent = new Intent();
							onLoadedIntent.setAction(PLAYLIST_LOADED);
							onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							onLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(onLoadedIntent);
						} else {
							// A null result leaves the reason in status (STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure),
							// and that reason is sent in EXTRA_STATUS.
							Intent onNotLoadedIntent = new Intent();
							onNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							onNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							onNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							onNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(onNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static is read once, so a concurrent setCurrentPlaylist cannot change the
				// definition partway through.
				final Playlist definitionPlaylist = currentPlaylist;
				if (definitionPlaylist != null) {
					final String definitionPlaylistId = definitionPlaylist.id;
					// All four ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, which is not
					// caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Captured once, so a cancel seen before expanding is reported only by the
					// branch below and skipped by the later chain.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, definitionPlaylistId);
					} else if (definitionPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(definitionPlaylistId, definitionPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = definitionPlaylist.description;
								playlistExpander.author = definitionPlaylist.author;
								playlistExpander.imageUrl = definitionPlaylist.imageUrl;
								playlistExpander.status = definitionPlaylist.status;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					if (cancelledBeforeExpanding) {
						// The cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, definitionPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent onExpandedIntent = new Intent();
							onExpandedIntent.setAction(PLAYLIST_EXPANDED);
							onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(onExpandedIntent);
						}
						// The save runs on the same thread, so its SAVED or error broadcast
						// follows the EXPANDED broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, definitionPlaylistId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finishes without cancelling or failing and the
	 * timestamp is fresh; otherwise it returns null with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Assigned to the field before load so that a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long ageMillisecs = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the result is STALE. A future timestamp also gives STALE, and a maxAge of 0
					// or less turns the age check off.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees SAVING and lets this save run to the
			// end.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus callers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", s.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent onErrorIntent = new Intent();
		onErrorIntent.setAction(PLAYLIST_ERROR);
		onErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		onErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			onErrorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			onErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(onErrorIntent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * These read the stored status rather than the field, so any ContextWrapper, such as an
	 * activity, can query them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends no broadcast and leaves the status unchanged.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
