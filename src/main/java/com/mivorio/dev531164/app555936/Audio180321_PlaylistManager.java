/*
 * Runs playlist LOAD, EXPAND, SAVE and CANCEL requests one at a time on an IntentService worker
 * thread, and reports each outcome as a broadcast. Each path moves a PlaylistStatus through
 * updateStatus, which keeps it in an instance field and also commits it to shared preferences, so
 * readStatus and the static is... checks can see it from any context. A successfully loaded or
 * expanded playlist replaces the static currentPlaylist, which EXPAND and SAVE take as their
 * input, so a playlist has to be set before they run. CANCEL is acted on in onStartCommand, on the
 * calling thread, by setting flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * 
 *
 */
public class Audio180321_PlaylistManager extends IntentService {
	
	/**
	 * Preference key under which updateStatus stores, and readStatus reads, the status name.
	 */
	private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by static callers; set after a successful load or expand, or
     * through setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the calling thread by CANCEL in onStartCommand and read on the worker thread, hence
     * volatile; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to updateStatus; broadcastError and the not-loaded broadcast send its
     * name, so it has to be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel work still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio180321_PlaylistManager() {
        super("Audio180321_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * is within maxAgeMillis of the start time. Otherwise it returns null, with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader reports failure or
     * cancellation without throwing. A maxAgeMillis of zero or less turns the age check off.
     */
    @SuppressWarnings("unused")
	private Playlist loadPlaylist(String assetPlaylistFilename, long maxAgeMillis) {
        final long startTime = System.currentTimeMillis();
        Playlist playlist = null;

        // Assigned to the field before loading so a CANCEL arriving meanwhile can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                loader.load(this, assetPlaylistFilename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // do nothing
                } else {
                    // The difference from loader.timestamp is taken as an age in milliseconds:
                    // 100,000,000 minus 13,600,000 gives 86,400,000, which still passes a one-day
                    // limit because the test is strictly greater.
                    final long age = startTime - loader.timestamp;
                    // A negative age means the timestamp lies after the start time; it counts as
                    // stale just like an age over the limit.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // skip it
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                playlist = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by updateStatus, from any context; returns UNKNOWN when
     * nothing has been stored. A stored name has to match a PlaylistStatus constant, since valueOf
     * throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name has to match the one in updateStatus, or the status written there
		// is never seen here.
		SharedPreferences savedState = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager", MODE_PRIVATE);
		if (savedState != null && savedState.contains(PREF_STATUS)) {
			final String s = savedState.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename, moving
     * status through SAVING to SAVED. A null playlist, a null or empty filename, or an IOException
     * leaves ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved..
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save the status (SharedPreference)
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, here on the worker thread, so the stored status is
                // in place before any broadcast that follows the call.
                spe.commit();
            }
        }
    }

    /**
     * Sends the shared ERROR broadcast with the current status name, adding filename and playlist
     * id only when non-null, so receivers tell failures apart by the status extra.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.ERROR");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(notLoadedIntent);
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from outside
     * the service; a status left at one of these values keeps them true until a later update.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when status is not SAVING, so an unfinished save is
        // not flagged as cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        // Any expander still running or pending is cancelled whatever the status.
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
     *
     * @param intent The value passed to {@link
         * android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Default age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in
                // int arithmetic, which fits, then widened to long.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // An absent or empty filename ends the request with ERROR_LOADING before any
                // loader is created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load cancelled midway reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast that the playlist was loaded..
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // receivers are told.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast that the playlist was NOT loaded..
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells why: an age of two days against the one-day
                        // default gives STALE, while a loader that fails without throwing leaves
                        // LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                // Expanding needs a current playlist; without one the request fails at once with
                // ERROR_EXPANDING.
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // All four ids default to 0, which names no resource, so a request missing any of
                // them fails in getStringArray with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Only an empty filename is excluded here, so a missing filename with the boolean
                // extra set still reaches savePlaylist, which then sets ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL received before this point stops the request before any resource arrays
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist != null ? playlist.id : null);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title; the
                        // remaining fields are copied below so the result keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(typesResId);

                            // Assign remaining playlist fields based on the original loaded playlist..
                            expander.description = playlist.description;
                            expander.status = playlist.status;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;

                            // Expand..
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }

                // An expander cancelled during expand takes precedence over any result it
                // returned.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Broadcast that the playlist was expanded..
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current playlist, so a later
                        // SAVE writes this version.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here. This is handled by onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent joins the worker
     * queue, which lets CANCEL reach a request already in progress; other actions pass straight to
     * the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180321.PlaylistManager.action.CANCEL".equals(action)) {
                // The worker sees this flag after loadPlaylist returns and before an expansion
                // starts.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() prevents queued requests from being processed
                // after this Intent is handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
