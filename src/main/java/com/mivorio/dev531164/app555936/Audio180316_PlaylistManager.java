/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and shares
 * the resulting playlist through a static field that any component can read. Each status change
 * goes to a private SharedPreferences file, so the static helpers can report progress without a
 * service instance. LOAD reads a file and accepts it only if it is recent enough. EXPAND builds a
 * new playlist from the current one plus four string-array resources, and may then save it. CANCEL
 * is handled on the main thread in onStartCommand; it sets flags that the worker checks once
 * loading or expanding returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio180316_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The worker replaces these three fields, and CANCEL sets them from the main thread; volatile
	 * makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Holds the last playlist that was loaded or expanded. Being static, it outlives this service
	 * instance, and both EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Rereads the persisted status on every call and returns UNKNOWN when no STATUS key exists. A
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This helper and the two below it go through getStatus, so they reflect whatever the service
	 * last committed, even while no service is running.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio180316_PlaylistManager() {
		super("Audio180316_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}



	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can take effect while the
	 * worker is still busy. The intent still goes to super and is queued; onHandleIntent matches
	 * no branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if  (loader != null) {
					// The loader is only checked after load returns, so this marks the result for
					// discarding rather than interrupting the read.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer, so it is left alone here; only a loader
		// that is loading gets cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the filename is checked, so a missing filename shows LOADING briefly
				// and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Intent broadcast;
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancellation from any source discards the result, even when loading
					// succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra yields 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					final int trackFilesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					// A null filename still passes the "" check, so with the flag set,
					// savePlaylist is called and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					final Playlist expandedPlaylist;
					// Cancelled before expansion started, so the method returns without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(trackFilesResId);
									final String[] titles = res.getStringArray(trackTitlesResId);
									final String[] descriptions = res.getStringArray(trackDescriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// The local copy keeps later steps on the same expander
									// object. The source playlist's metadata is copied so the
									// expanded playlist keeps it.
									final Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.author = playlist.author;
									currentExpander.imageUrl = playlist.imageUrl;
									currentExpander.description = playlist.description;
									currentExpander.status = playlist.status;

									expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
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
					// Cancellation is tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.action.SAVE".equals(action)) {

				// Saves the shared playlist; if it is null, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a missing file or stale data, and sets the matching status.
	 * The time is taken before the read. Example: with a max age of 86,400,000 and a file
	 * timestamp 90,000,000 ms old, age exceeds the max, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		final long now;
		Playlist result = null;
		long age;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);

				// No status is set on this path, so it stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed; nothing to return
				} else {
					age = now - loader.timestamp;

					// A max age of zero or less turns the age check off. A negative age, meaning a
					// timestamp in the future, counts as stale.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The new loader replaces the field, which lets onDestroy see SAVING and leave it running.
	 * Only the success path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;

			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager.broadcast.ERROR");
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

	/**
	 * commit writes the value synchronously, so static getStatus readers see the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180316.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
