/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a file into a playlist, EXPAND
 * builds a new playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each job stores its result in the static current playlist and
 * reports the outcome through broadcasts. Progress goes into a volatile field and is also
 * persisted to private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the running loader or expander and stops the service. EXPAND and SAVE work on whatever playlist
 * the last successful LOAD or EXPAND, or setCurrentPlaylist, left current.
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

public class Audio180425_PlaylistManager extends IntentService {

    // --- Status of any in-progress Playlist processing.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand on the main thread and read by the worker thread, hence
     * volatile; once true, a LOAD reports CANCELLED_LOADING and an EXPAND returns before building
     * anything.
     */
    private volatile boolean cancelled;

    // --- The Playlist that was last loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * Holds the in-flight worker so the main thread can cancel it from onStartCommand or
     * onDestroy; each load, save and expand replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio180425_PlaylistManager() {
        super("Audio180425_PlaylistManager");
    }

    // --- Returns the current Playlist.
    static Playlist getCurrentPlaylist() {
            // Static, so it is shared by every instance of this service and by callers in the same
            // process.
            return currentPlaylist;
    }

    /** Loads the playlist from the given file. Returns null if loading fails,
     is cancelled, or the file is older than maxStaleMilliSecs (when positive). */
    private Playlist loadPlaylist(String filename, long maxStaleMilliSecs) {
        Playlist p = null; // The Playlist to return.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If cancelled or failed, don't go further.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The current time is taken before load, so slow loading does not add to the
                    // age.
                    long playListAge = now - loader.timestamp;
                    // With the default maxStaleMilliSecs of 86,400,000 and a file stamped two days
                    // ago, playListAge is 172,800,000, so the result is STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also STALE;
                    // zero or a negative limit turns the check off.
                    if (maxStaleMilliSecs > 0 && (playListAge < 0 || playListAge > maxStaleMilliSecs)) {
                        // The file could be found but is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This is the only path that returns a non-null playlist.
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fne) {
                // Caught before IOException because it is a subclass; it gives NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the loader reports cancelled or failed without throwing, no status is set here, so
        // it stays LOADING from onHandleIntent and the caller checks for cancellation itself.
        return p;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when the
     * key is absent; a stored string that is not a PlaylistStatus constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                "com.mivorio.dev531164.app555936.Audio180425.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusValue = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio180425_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an
     * IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist); if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // --- Send the Broadcast.
                Intent bcIntent = new Intent();
                bcIntent.setAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcIntent);
                // Returning here keeps the success path from reaching the ERROR_SAVING steps
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Updates the field first and then persists it with commit, which writes synchronously on this
     * worker thread, so readStatus in other components sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; // The local version of status.
        // Persist the status so it can be read from outside this Service.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // --- Broadcast the error status.
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(bcIntent);
    }

    /**
     * These helpers read the persisted value rather than the field, so any component with a
     * ContextWrapper can use them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** just a stub.  */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While SAVING, the loader is left alone because saves also run through it; the expander is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // --- The loader is still working, so cancel it.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
            if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Defaults to one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); passing zero or a
                // negative value disables the staleness check in loadPlaylist.
                final long maxStaleMilliSecs =
                        intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxStaleMilliSecs);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null, and it must be reported as CANCELLED_LOADING rather than as
                    // not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // --- Cancelled, so don't report it as loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                        bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcIntent);
                    } else { // The Playlist is loaded.
                        if (loadedPlaylist != null) {
                            // Send the broadcast telling that the Playlist is read.
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // --- The loaded Playlist becomes the current Playlist.
                            currentPlaylist = loadedPlaylist;
                            bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio180425_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String pid = currentPlaylist.id;
                    // The four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist is called and rejects it, ending in ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started ends it here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources(); if (res != null) {
                                // The expander starts from the current playlist's id and title and
                                // copies its description, author, image URL and status, then
                                // expands using the four arrays read from resources.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descrs = res.getStringArray(descrsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.status = currentPlaylist.status;
                                    expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).getPlaylist();
                                }
                            }
                        }
                    }
                    // Tested first because a cancel that arrives during expand is seen on the
                    // expander; it reports the id captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // --- The expanded Playlist becomes the current Playlist.
                            Audio180425_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            bcIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(bcIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, and savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // --- Save the expanded Playlist under the given filename.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist, so SAVE before any successful LOAD or EXPAND
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so CANCEL takes effect while a job is
     * running instead of waiting in the queue behind it. The intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev531164.app555936.Audio180425.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state field directly, which is what the
                // isCancelled checks in loadPlaylist and onHandleIntent observe.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
