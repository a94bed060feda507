/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks the job from the suffix (LOAD,
 * EXPAND or SAVE) added to a shared action prefix. LOAD reads a saved file through a
 * PlaylistLoader with an age check, EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources through a PlaylistExpander, and SAVE writes currentPlaylist. Each status
 * change goes both to a volatile field and to a private SharedPreferences entry, so the static
 * query helpers can read it from any ContextWrapper. A cancel request is caught in onStartCommand
 * on the main thread, which marks the active loader or expander as cancelled while the worker may
 * still be busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio180348_PlaylistManager extends IntentService {
	
	/**
	 * Every action, extra key and the preferences file name start with this prefix, so senders and
	 * receivers must build their keys from these same constants.
	 */
	static final String PACKAGE_NAME = "com.mivorio.dev531164.app555936";
	
    /**
     * Outgoing broadcasts use this prefix followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    static final String BROADCAST_ACTION = PACKAGE_NAME + ".Audio180348.PlaylistManager.broadcast.";

    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    /**
     * SharedPreferences file that keeps the last status under the key STATUS.
     */
    private static final String PERSISTED_STATE_FILENAME = PACKAGE_NAME + ".Audio180348.PlaylistManager";
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_CANCEL = PACKAGE_NAME +
            ".Audio180348.PlaylistManager.action.CANCEL";
    /**
     * This is only a prefix ending in a dot; the real actions add LOAD, EXPAND or SAVE to it.
     */
    private static final String ACTION_LOAD_OR_EXPAND_AND_SAVE = PACKAGE_NAME +
            ".Audio180348.PlaylistManager.action.";
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives, every later LOAD or
	 * EXPAND on this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared by getCurrentPlaylist,
	 * setCurrentPlaylist and the LOAD, EXPAND and SAVE handlers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loads and saves both replace this field, so a cancel affects whichever loader was assigned
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio180348_PlaylistManager() {
		super("Audio180348_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load finishes, is not cancelled and passes the age check.
	 * Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; when the loader
	 * reports cancellation or failure, the status stays at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist packagePlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// loader.timestamp is the save time in milliseconds. With a 24 h limit, data
					// saved 25 h ago gives 90000000 > 86400000, so it is STALE. A negative diff (a
					// future timestamp) is also STALE. A maxAgeMillis of 0 or less turns the age
					// check off.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						packagePlaylist = loader.getPlaylist(this);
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
		return packagePlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it returns the last status written by
	 * any instance; it returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PERSISTED_STATE_FILENAME, Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. On
	 * success the status becomes SAVED and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_ACTION + "PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
					sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * The field is set before commit, which writes synchronously, so the broadcast that follows
	 * and any status query after it both see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences(PERSISTED_STATE_FILENAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus first; a null file name or id
	 * is left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION + "ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null) localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null) localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		sendBroadcast(localIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; otherwise a pending or
		// running loader is marked CANCELLED.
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
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy; the queued CANCEL then does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio180348_PlaylistManager.ACTION_LOAD_OR_EXPAND_AND_SAVE + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The maximum age defaults to one day; a value of 0 or less turns the check off.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist packagePlaylist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel from any source overrides the result: the status becomes
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (packagePlaylist != null) {
							if (packagePlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_ACTION + "PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load, so a
								// failed load keeps the previous one.
								currentPlaylist = packagePlaylist;
								localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
								sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION + "PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed or was cancelled.
							localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
							sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ((Audio180348_PlaylistManager.ACTION_LOAD_OR_EXPAND_AND_SAVE + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field into a local, so a setCurrentPlaylist call during
				// expansion does not change the source.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist packagePlaylist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					final int filesResId =
						intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int typesResId =
						intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String fileName =
						intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the name is not
					// empty; a null name still passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false :
						intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					// Captures the flag before expanding; a cancel that arrives during expansion
					// is detected later through expander.isCancelled.
					final boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist == null) {
						packagePlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							packagePlaylist = null;
						} else {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it during expand(); it takes its id, title, author, status, imageUrl
							// and description from the source.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander == null) {
								packagePlaylist = null;
							} else {
								// Each of the four arrays is read with getStringArray from an id
								// sent in the intent; an id that is not supplied defaults to 0.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.author = sourcePlaylist.author;
								expander.status = sourcePlaylist.status;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								packagePlaylist =
									expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}
					// The checks run in this order: cancelled before the start, cancelled during
					// expansion, success, then failure.
					if (cancelledBeforeExpand) {
						// Already reported as cancelled above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (packagePlaylist != null) {
						// EXPANDED is set before the broadcast and the optional save, so a save
						// then moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (packagePlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION + "PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = packagePlaylist;
							localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
								packagePlaylist.id);
							sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(packagePlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the status becomes ERROR_EXPANDING and the
					// broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((Audio180348_PlaylistManager.ACTION_LOAD_OR_EXPAND_AND_SAVE + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (Audio180348_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
