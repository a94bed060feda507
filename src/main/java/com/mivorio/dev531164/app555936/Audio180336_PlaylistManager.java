/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action in onHandleIntent. A successful load or expand stores
 * the result in the static currentPlaylist, and a save writes whatever currentPlaylist holds.
 * Every status change goes through setStatus, which keeps it in a field and also commits it to
 * private SharedPreferences, so the static readStatus helpers can query progress without a service
 * reference. Results go out as broadcasts: PLAYLIST_LOADED, NOT_LOADED, EXPANDED or SAVED on
 * success, and ACTION_ERROR carrying the status otherwise. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander before the queued
 * cancel intent arrives.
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

public class Audio180336_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent sets it before sending the loaded
     * or expanded broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED response read
     * it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread; volatile makes
     * the write visible there. Nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save so that onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Holds the expander from the latest expand, kept for the same cancellation path as fileStore.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio180336_PlaylistManager() {
        super("Audio180336_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and its timestamp
     * is within maxAge; otherwise it returns null and leaves the reason in status. A maxAge of 0
     * or less turns off the age check, and a negative age (a timestamp ahead of now) counts as
     * stale. With the default 86,400,000 ms and a file saved two hours earlier, the age is
     * 7,200,000, so the result is FRESH. A cancelled or failed load that throws nothing leaves
     * status untouched.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null)
            return result;
        try {
            // Taken before load, so the age is measured from the start of the read.
            final long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                final long age = now - fileStore.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = fileStore.getPlaylist(this);
                    // FRESH is set only after getPlaylist returns. If reading throws, the status
                    // becomes ERROR_LOADING instead.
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
        return result;
    }
    
    /**
     * Reads the status committed by setStatus, so it works from any context even while no service
     * instance is running. A missing key gives UNKNOWN; a stored value is mapped back by valueOf,
     * which throws IllegalArgumentException for any string that is not an enum constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_ID,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * The playlist set here is what the next ACTION_SAVE writes and what the next ACTION_EXPAND
     * expands.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast. On
     * success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; an
     * IOException sets ERROR_SAVING and falls through to the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null
                || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null)
                return;
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching broadcastError below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        // Reached only with status already ERROR_SAVING, so the error broadcast carries that
        // value.
        broadcastError(filename, null);
    }
    
    /**
     * The field is updated first and the preference after; commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_ID,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the status held at call time, so callers set the failure status before calling.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Always broadcast status
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * Like the two helpers below, it reads the committed preference on every call rather than the
     * instance field.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless the current status is
        // SAVING, so a save still in progress is not interrupted here.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning()))
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any checks, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read successfully
                    // is still dropped, and currentPlaylist is left unchanged, if a cancel
                    // arrived.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist. Status stays FRESH
                            // as set in loadPlaylist.
                            currentPlaylist = result;
                            response.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(response);
                        }
                    } else {
                        final Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(response);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current; with none, the outer else
                // below reports ERROR_EXPANDING with no id.
                final Playlist plIn = currentPlaylist;
                String playlistId = null;
                if (plIn != null) {
                    playlistId = plIn.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent;
                    // getStringArray needs a valid string-array resource id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read, leaving result null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plIn.id);
                    } else if (plIn != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(plIn.id, plIn.title);
                            if (expander != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypeTokens = res
                                        .getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata onto the expander so the
                                // expanded playlist keeps it.
                                expander.description = plIn.description;
                                expander.author = plIn.author;
                                expander.imageUrl = plIn.imageUrl;
                                expander.status = plIn.status;
                                result = expander.expand(files, titles, descriptions,
                                        trackTypeTokens)
                                        .getPlaylist();
                            }
                        }
                    }
                    // This branch stays empty so that a cancellation already broadcast above is
                    // not reported a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported before expanding began.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // After the EXPANDED broadcast, an optional save overwrites the status
                        // with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            final Intent response = new Intent();
                            response.setAction(ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            response.putExtra(EXTRA_PLAYLIST_ID,
                                    result.id);
                            sendBroadcast(response);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed before the filename is read; savePlaylist sets it again, or
                // sets ERROR_SAVING when currentPlaylist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Nothing to do; used in onStartCommand() */
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Name of the private preferences file that holds the committed status under
     * PLAYLIST_MANAGER_PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS_ID =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager";
    /**
     * Request actions for this service; CANCEL takes effect in onStartCommand instead of
     * onHandleIntent.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to the app; ERROR carries EXTRA_STATUS and, where known, the
     * filename or playlist id.
     */
    private static final String ACTION_ERROR =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev531164.app555936.Audio180336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extras shared by requests and broadcasts: FILENAME appears in both, STATUS and PLAYLIST_ID
     * only in broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, i.e. 24 hours, used when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
}
