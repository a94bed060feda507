/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast. A loaded or expanded playlist
 * is kept in a static field shared across the process, so an expand or save request works on
 * whatever the last successful load or expand stored. Each status change goes both to a volatile
 * field and to private SharedPreferences, so the static helpers can report progress to other
 * components without binding to the service. A cancel request is handled in onStartCommand on the
 * main thread, where it flags the running loader and expander directly.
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

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio180290_PlaylistManager extends IntentService {

	/**
	 * Default for EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 = 86,400,000 ms, which fits in int
	 * arithmetic without overflow.
	 */
	public static final long MAX_AGE_FOR_LOADING_MILLISECS = 24 * 60 * 60 * 1000 ; // 24 hours

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; this copy supplies the EXTRA_STATUS value in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	/**
	 * Only onStartCommand sets this and nothing here clears it, so any later request handled by
	 * the same instance also sees it as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader from the latest load or save, so the main thread can mark it CANCELLED
	 * while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander playlistExpander ;

	/**
	 * Static, so it outlives any one service instance for as long as the process runs, and
	 * getPlaylist and setPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist  ;

	static Playlist getPlaylist() {
		return currentPlaylist ;
	}

	/**
	 * Returns a playlist only when the load finishes, is not cancelled or failed, and is fresh
	 * enough. A cancelled or failed load changes no status, so LOADING remains, and null comes
	 * back.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null ;
		loader = new Playlist.PlaylistLoader() ;
		if (loader == null)
			return null ;

		long fileTimeStamp = 0 ;
		try {
			// The time is taken before loading, so the age leaves out how long the read took.
			long now = System.currentTimeMillis() ;
			loader.load(this, filename) ;

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Despite its name this is an age. Example: with maxAge 86,400,000 and a file
				// written 90,000,000 ms before now, the age exceeds the limit and the result is
				// STALE with null returned. A negative age, meaning a timestamp in the future, is
				// also STALE. A maxAge of 0 or less turns the check off.
				fileTimeStamp = (now - loader.timestamp) ;
				if (maxAgeMillisecs > 0 && (fileTimeStamp < 0 || fileTimeStamp > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE) ;
				}
				else {
					playlist = loader.getPlaylist(this) ;
					setStatus(PlaylistStatus.FRESH) ;
				}
			}

		} catch (FileNotFoundException x) {
			// Caught before IOException, its superclass, so a missing file is reported as
			// NOT_FOUND and not as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND) ;
		} catch (IOException ioe){
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist ;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN ;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
		if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name())) ;
		}
		return retval ;
	}

	static void setPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// ----------- Actions ------------
	private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.action.CANCEL";

	private static final String PREFKEY_STATUS = "STATUS" ;
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager";

	// broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180290.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS" ;
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status_ = readStatus(wrapper) ;
		return (status_ == PlaylistStatus.EXPANDING) ;
	}

	/**
	 * Each helper reads the preferences again, so it reflects the last status committed by any
	 * instance, even one that has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status_ = readStatus(wrapper) ;
		return (status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING) ;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status_ = readStatus(wrapper) ;
		return (status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING) ;
	}

	/**
	 * commit() writes to storage synchronously, so the status is saved before the broadcast that
	 * usually follows, and a receiver calling readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value ;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit() ;
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, value.name()) ;
				editor.commit() ;
			}
		}
	}

	/**
	 * The current status name lets receivers tell which failure occurred. Filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent() ;
		intent.setAction(BROADCAST_ERROR) ;
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()) ;
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename) ;
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
		sendBroadcast(intent);
	}

	public Audio180290_PlaylistManager() {
		super("Audio180290_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate(); // MUST be called
	}

	@Override
	public void onDestroy() {
		// An active save is left alone so it can finish. Only a running or pending load is marked
		// cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy() ;
	}

	/**
	 * This method is invoked (on a worker thread) to process the intent that started this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// ----------------------------------- FETCHING PLAYLIST SPEC -----------------------------------
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour limit applies.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_FOR_LOADING_MILLISECS) ;
				if (filename != null && !"".equals(filename)) {
					Playlist result = load(filename, maxAgeMillisecs);
					// Cancellation can come from three places: the service flag, the loader state
					// or the expander state. Any one of them sends the request down the cancelled
					// branch.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null result covers stale, missing, unreadable and failed loads. The
						// EXTRA_STATUS sent in the else branch tells them apart.
						if (result != null) { // Loaded OK
							if (result != null) {
								// Now broadcast that we're loaded
								Intent jmi = new Intent();
								jmi.setAction(BROADCAST_PLAYLIST_LOADED);
								jmi.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call getPlaylist
								// get the new playlist.
								setPlaylist(result) ;
								jmi.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(jmi);
							}
						} else { // Not loaded
							Intent jmi = new Intent();
							jmi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							jmi.addCategory(Intent.CATEGORY_DEFAULT);
							jmi.putExtra(EXTRA_STATUS, status.name());
							jmi.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(jmi);
						}
					}
					else { // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null) ;
					}
				} else { // filename is missing or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null) ;
				}
			}
			// ------------------------------ EXPANDING AN EXISTING PLAYLIST SPEC -----------------------------
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist stored by a previous load. If none exists, the request ends
				// with ERROR_EXPANDING and no ids.
				Playlist playlist = Audio180290_PlaylistManager.getPlaylist() ;
				Playlist expanded = null ;
				int filesResId ;
				int titlesResId ;
				int descriptionsResId ;
				int trackTypesResId ;
				String filename ;
				boolean shouldSave ;
				String playlistId = null ;

				if (playlist != null) {
					playlistId = playlist.id ;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources() ;
							if (resources != null) {
							    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title) ;
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Carries the source playlist's metadata over, since the
									// constructor receives only its id and title.
									playlistExpander.status = playlist.status ;
									playlistExpander.imageUrl = playlist.imageUrl ;
									playlistExpander.title = playlist.title ;
									playlistExpander.author = playlist.author ;
									expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist() ;
								}
							}
						}
					}

					// Checked after expand returns, so a cancel that arrives during expansion
					// takes precedence over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) { // Expanded OK
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent jmi = new Intent();
							jmi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							jmi.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the EXPANDED broadcast. Any save runs afterwards, so
							// receivers get EXPANDED first and then SAVED or ERROR.
							setPlaylist(expanded) ;
							jmi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(jmi);
						}
						if (shouldSave)
							savePlaylist(expanded, filename) ;
							// There is no else, because savePlaylist will set status to ERROR_SAVING
					} else { // Not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently stored. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), filename) ;
			}
			else if (ACTION_CANCEL.equals(action)) { // handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the shared loader with one that wraps the playlist. Setting SAVING first keeps
	 * onDestroy from cancelling the write. Invalid input or an IOException both end with
	 * ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename) ;
				setStatus(PlaylistStatus.SAVED) ;
				Intent jmi = new Intent() ;
				jmi.setAction(BROADCAST_PLAYLIST_SAVED);
				jmi.addCategory(Intent.CATEGORY_DEFAULT);
				jmi.putExtra(EXTRA_FILENAME, filename) ;
				sendBroadcast(jmi);
				return ; // **************** EXIT *************
			}
			catch (IOException x) {
				x.printStackTrace();
			}
		}
		// If we get here, we've got an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null) ;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so a load or
		// expansion already running on the worker sees the cancellation. The cancel intent still
		// goes to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true ;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) {
				playlistExpander.cancel() ;
			}
			stopSelf() ;
		}
		return super.onStartCommand(intent, flags, startId) ;
	}

}
