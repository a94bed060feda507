/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each stage writes its PlaylistStatus both to a field and to
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers without binding to the service. The working playlist sits in a static field: a
 * successful load or expand replaces it, expand starts from it and save writes it, so expand and
 * save depend on an earlier load or setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander before the queued
 * work checks it.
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
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180345_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist; null until a load succeeds, an expand succeeds or setCurrentPlaylist is
     * called.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent expander and loader so the main-thread cancel path and onDestroy can
     * reach work running on the worker thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	
    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531164.app555936.Audio180345.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // DO NOT change these strings because they are used to send intents to the service
    private static final String PACKAGE_NAME = "com.mivorio.dev531164.app555936.Audio180345";  
    private static final String ACTION_CANCEL_FULLNAME = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";  
    private static final String ACTION_LOAD_FULLNAME = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_FULLNAME = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_FULLNAME = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED_FULLNAME = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_FULLNAME = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_FULLNAME = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_FULLNAME = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR_FULLNAME = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions above, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_FULLNAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads filename through a new PlaylistLoader and returns the playlist only when it is fresh
	 * enough; every other outcome returns null with the reason left in status. A maxAgeMillisecs
	 * of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist ret = null;
	    
	    loader = new PlaylistLoader();
	    if (loader != null) {
	        try {
                // Taken before load, so the age is measured against the time the request started,
                // not when reading finished.
                long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A cancelled or failed loader leaves status untouched, so it stays at whatever
	            // the caller set, which is LOADING for the load action.
	            if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    // Example: with the default maximum of 86,400,000 ms and a timestamp 25 hours
                    // old, fileAge is 90,000,000, so the result is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE.
                    long fileAge = now - loader.timestamp;
	                if ((maxAgeMillisecs > 0) &&
	                        ((fileAge < 0) ||
	                        (fileAge > maxAgeMillisecs))) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    ret = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	            }
	        }
	        catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return ret;
	}

    /**
     * Static so activities can check progress without a service instance; returns UNKNOWN when no
     * status was ever stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && 
                settings.contains(STATUS_KEY)) {
            ret = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename or an IOException instead sets ERROR_SAVING and sends the
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && 
                ((filename != null) && 
                !"".equals(filename))) {
            // SAVING is set before the write so isSavingOrExpanding reports it and onDestroy
            // leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees the saving loader
            // rather than the one from an earlier load.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_FULLNAME);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME_FULLNAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so a readStatus
     * right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so callers set the specific
     * error status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR_FULLNAME);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_FULLNAME, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME_FULLNAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_FULLNAME, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Based on the stored status, which persists after the service stops, not on a live check of
     * running work.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean ret = (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean ret = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean ret = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return ret;
    }

	/**
	 * The name is what IntentService gives its worker thread; status starts as UNKNOWN in the
	 * field only, without touching the stored copy.
	 */
	public Audio180345_PlaylistManager() {
		super("Audio180345_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	/**
	 * Stops work still pending or running when the service is torn down, but a loader is left
	 * running while status is SAVING so an in-progress save is not cut short.
	 */
	@Override
	public void onDestroy() {
	    if ((status != PlaylistStatus.SAVING) &&
	            (loader != null)) {
	        if (loader.isPending() || loader.isRunning()) {
	            loader.state = LoadState.CANCELLED;
	        }
	    }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
    	}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_FULLNAME.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra(EXTRA_FILENAME_FULLNAME);
			    // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a sender
			    // passing zero or less accepts any age.
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_FULLNAME, 24 * 60 * 60 * 1000);
			    Playlist loaded = null;
			    if (filename != null && !"".equals(filename)) {
			        loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a loaded playlist is dropped and
                    // CANCELLED_LOADING broadcast if the flag, the loader or a leftover expander
                    // is cancelled.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
    	                if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_FULLNAME);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loaded);
                            loadedIntent.putExtra(EXTRA_FILENAME_FULLNAME, filename);
                            sendBroadcast(loadedIntent);
    	                }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_FULLNAME);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS_FULLNAME, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME_FULLNAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
			    } else {
			        // A null or empty filename is rejected before any loader is created.
			        setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND_FULLNAME.equals(action)) {
			    // Expansion starts from the current static playlist and fills it from four
			    // string-array resources whose ids come in the extras.
			    setStatus(PlaylistStatus.EXPANDING);
			    Playlist playlist = getCurrentPlaylist();
			    Playlist expanded = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing, so senders must supply all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_FULLNAME, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_FULLNAME, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_FULLNAME, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_FULLNAME, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME_FULLNAME);
                    boolean saveAfterExpanding = false;
                    // Saving is only considered for a non-empty name; a null filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_FULLNAME, false);
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
		                    if (res != null) {
                                // Stored in the field before expand runs so onStartCommand or
                                // onDestroy can cancel it midway; it takes over the source
                                // playlist's id, title and other metadata.
                                expander = new PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles =          res.getStringArray(titlesResId);
                                    String[] descriptions =    res.getStringArray(descriptionsResId);
                                    String[] trackTypeNames =  res.getStringArray(trackTypesResId);
                                    PlaylistExpander newExpander = expander;
                                    newExpander.description = playlist.description;
	                                newExpander.author = playlist.author;
                                    newExpander.status = playlist.status;
                                    newExpander.imageUrl = playlist.imageUrl;
                                    expanded = newExpander.expand(filenames, titles, descriptions, trackTypeNames).getPlaylist();
		                        }
		                    }
                        }
                    }
                    // As with loading, an expander cancelled during expand overrides whatever
                    // expand returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_FULLNAME);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID_FULLNAME, expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE_FULLNAME.equals(action)) {
			    // Saves whatever playlist is current, which may be null and then ends as
			    // ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME_FULLNAME);
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_FULLNAME.equals(action)) {
			    // Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret;
        if (intent != null) {
            if (ACTION_CANCEL_FULLNAME.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }

}
