/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and accepts
 * it only if it is young enough. EXPAND builds a new playlist from the current one plus four
 * string-array resources named in the intent, and SAVE writes the current playlist to a file.
 * Results go into the static currentPlaylist and are announced by broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static is... helpers. CANCEL is caught in onStartCommand as it arrives,
 * where it flags the active loader or expander and stops the service.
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

public class Audio180349_PlaylistManager extends IntentService {

	/**
	 * Last status written by writeStatus. broadcastError and the not-loaded broadcast read it, and
	 * onDestroy reads it to avoid cancelling a save. It is volatile because onDestroy and
	 * onStartCommand run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader (or saver) and expander of the current request, kept in fields so the main-thread
	 * callbacks can cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later LOAD and EXPAND handled
	 * by this service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// Used as a static, global reference to the current playlist
	private static Playlist currentPlaylist;

	public Audio180349_PlaylistManager() {
		super("Audio180349_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load finished without cancellation or failure and its age
	 * is within maxAgeMillisecs; otherwise it returns null. On cancellation or failure the status
	 * is left as the caller set it (LOADING). Otherwise it becomes STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The loader's timestamp is the save time in milliseconds. Saved at
					// 1000 and now 5000 gives an age of 4000.
					long ageMillisecs = now - playlistStore.timestamp;
					// A limit of zero or less disables the age check. With the default one-day
					// limit of 86400000, an age of 90000000 is stale, and a negative age (saved in
					// the future) is stale too.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status persisted by writeStatus, so it works from any ContextWrapper without a
	 * running service. It returns UNKNOWN when nothing was stored. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and an IOException falls
	 * through to the same error path after the try.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);	// Save mode
			if (playlistStore == null) {return;}
			
			try {
				playlistStore.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				
				Intent evtBroadcast = new Intent();
				evtBroadcast.setAction("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.broadcast.PLAYLIST_SAVED");
				evtBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
				
				sendBroadcast(evtBroadcast);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field, then persists the name under the same preferences file and key that
	 * readStatus uses. commit writes synchronously on the calling thread, which is the worker
	 * thread for every caller here.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Sends the current status name, so callers write the status first. Filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent evtBroadcast = new Intent();

		evtBroadcast.setAction("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.broadcast.ERROR");
		evtBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(evtBroadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	/*
	 * Service (IntentService) callbacks
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, playlistStore holds the saver made in savePlaylist, so it is not marked
		// cancelled. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	// Cancel loading of a playlist
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();	// Cancel playlist expansion
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a loaded result: a CANCEL that arrived while loading
					// discards even a successfully read playlist.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {	// Loaded playlist
						if (playlist != null) {
							Intent evtBroadcast = new Intent();
							evtBroadcast.setAction("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.broadcast.PLAYLIST_LOADED");
							evtBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so
							// receivers can fetch it with getCurrentPlaylist. The status stays
							// FRESH.
							currentPlaylist = playlist;
							evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(evtBroadcast);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						Intent evtBroadcast = new Intent();
						evtBroadcast.setAction("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						evtBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
						evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(evtBroadcast);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				writeStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field, so the whole expansion works on one
				// reference even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = Audio180349_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
	
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpansion = false;
					// A null filename also passes this test. If saving is then requested,
					// savePlaylist rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpansion = (intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					}
					
					// A CANCEL received before expansion starts ends the request here, without
					// building an expander.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.status = currentPlaylist.status;
								// Expansion runs synchronously on this worker thread, so a CANCEL
								// can only reach it through the expander's cancel, which is
								// checked right after.
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
	
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {	// Expanded playlist
						writeStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent evtBroadcast = new Intent();
							evtBroadcast.setAction("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							evtBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the current one before broadcasting; the
							// broadcast carries only its id.
							Audio180349_PlaylistManager.currentPlaylist = playlist;
							evtBroadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							sendBroadcast(evtBroadcast);
						}
						
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is only briefly visible to readStatus.
						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current. If it is null, savePlaylist reports
				// ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing here (will be handled by onStartCommand)
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can interrupt work already
	 * running on the worker instead of waiting behind it. It marks the loader cancelled, cancels
	 * the expander and calls stopSelf. The intent still goes to super and reaches onHandleIntent,
	 * where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180349.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
