/*
 * An IntentService that loads a saved playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, reporting each outcome by broadcast. IntentService
 * runs each queued intent on its worker thread, one at a time, through onHandleIntent. A cancel
 * intent is also acted on at once in onStartCommand, so it can reach a load or expansion already
 * running. Progress is kept in the status field and also written to private SharedPreferences, so
 * the static query helpers can read it from any ContextWrapper. The playlist that was loaded or
 * expanded is kept in a static field that the package reads and replaces through the static
 * accessors.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180323_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file whose only key written here is "STATUS", which holds a
	 * PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180323.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist stays reachable after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these, while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio180323_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Returns UNKNOWN when there are no preferences or the key was never written. Otherwise it
     * maps the stored enum name back with valueOf, which relies on setStatus being the only
     * writer.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Reads the persisted status, not this instance's field, so callers without a service
     * reference see the last status any instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The string names the worker thread. Status starts as UNKNOWN so that a broadcast has a name
     * to put in EXTRA_STATUS before any setStatus call.
     */
    public Audio180323_PlaylistManager() {
		super("Audio180323_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel can take effect while the
     * worker is busy with an earlier intent. The cancel intent is still passed to super and
     * queued, but onHandleIntent matches none of its branches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		handleActionCancel();
        		stopSelf();
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Marks the loader cancelled and asks the expander to stop. The flag is never cleared, so
	 * every later load or expand handled by this same instance reports cancellation.
	 */
	private void handleActionCancel() {
    	cancelled = true;
		if (playlistStore != null) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
    	if (playlistExpander != null) {
    		playlistExpander.cancel();
    	}
    }
    
	@Override
	public void onDestroy() {
    	// A save in progress is left to finish. Only pending or running loads and expansions are
    	// cancelled on destroy.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistStore != null) {
    			if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked before the result, so a playlist that was returned
	                // is still dropped if any cancel flag is set.
	                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	                } else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// already see the new one. The status stays FRESH, as set in
							// loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
	                } else {
						// EXTRA_STATUS carries the reason loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reports
						// failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through expansion.
				Playlist p = currentPlaylist;
				if (p != null) {
	                Playlist expandedPlaylist = null;
					String expandedPlaylistId = p.id;
					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// note that an empty filename will disable saving after expanding
					final boolean andSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the source playlist's id, title, status, author,
							// description and image URL. Only the tracks come from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.status = p.status;
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.imageUrl = p.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	                        }
	                    }
	                }
					final boolean succeeded = (expandedPlaylist != null);
					// Cancellation takes precedence over success, as in the load branch.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (succeeded) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
	                    }
						// Saving follows the EXPANDED broadcast, so receivers get EXPANDED first
						// and then SAVED or an error.
						if (andSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns the playlist only when the file loaded and its saved timestamp is recent enough.
	 * Otherwise it returns null and leaves the reason in status. The time is taken before load, so
	 * the time spent reading does not count toward the age. For example, with the one-day limit, a
	 * copy saved 90,000,000 ms ago is STALE. A timestamp in the future gives a negative age and is
	 * also STALE, unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long savedAt = playlistStore.timestamp;
                    final long age = now - savedAt;
                    // a non-positive maximum age accepts a saved copy of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        p = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful save returns early after broadcasting
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so the persisted status is in place before the
	 * broadcast that usually follows. The static helpers then read the same value the broadcast
	 * reports.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name always goes into EXTRA_STATUS. The filename and playlist-id extras
	 * are added only when non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String p) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (p != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, p);
		}
		sendBroadcast(intent);
	}

}
