/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast and as a status written to private shared preferences. A
 * load reads a saved playlist and keeps it only if it is younger than the allowed age. An expand
 * builds a new playlist from the current one plus four string-array resources, and a save writes
 * the current playlist to a file. The static currentPlaylist carries results between requests, so
 * EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there, while
 * cancel requests are taken on the main thread in onStartCommand and seen by the worker through
 * volatile fields.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev531164.app555936.Playlist.PlaylistExpander;
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader;
import com.mivorio.dev531164.app555936.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180267_PlaylistManager extends IntentService {
    /**
     * The file holds one key, STATUS, whose value is the name of the last PlaylistStatus passed to
     * setStatus; other components read it through readStatus.
     */
    private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // default maximum age of a saved playlist: one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Every broadcast carries CATEGORY_DEFAULT; LOADED and SAVED add the filename, NOT_LOADED adds
     * status and filename, EXPANDED adds the playlist id, and ERROR adds the status plus whichever
     * of filename or playlist id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180267.PlaylistManager.broadcast.ERROR";

    /**
     * Returns UNKNOWN when preferences are unavailable or no status has been written yet;
     * otherwise it maps the stored name back through valueOf, which throws
     * IllegalArgumentException if the name matches no constant.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The stored value persists after the service stops, so these checks report the last status
     * written, which may belong to a request that has already finished or been interrupted.
     */
    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static final boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static final boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static so the playlist outlives each service instance and can be read or replaced from
     * outside through getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it
     * without synchronisation.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation is signalled between them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared once set, so every later LOAD or EXPAND handled by the same instance is
     * treated as cancelled.
     */
    private volatile boolean cancelled;
    
    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio180267_PlaylistManager() {
        super("Audio180267_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone during a save so the write can complete, while an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
     * earlier work is still running; the intent is still passed to super and queued, which is why
     * onHandleIntent also sees CANCEL and does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio180267_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it briefly
                // even when the request is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load that completes but was cancelled through any of the three flags is
                    // discarded and reported as CANCELLED_LOADING instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist arrives with status STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING if the loader
                            // reported failure; the status is sent so receivers can tell these
                            // apart.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty; if it was null,
                    // broadcastError leaves out the filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio180267_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied to a local so a later setCurrentPlaylist cannot
                // change which playlist this request expands.
                Playlist chosenPlaylist = currentPlaylist;
                String playlistId = null;
                if (chosenPlaylist != null) {
                    playlistId = chosenPlaylist.id;
                    // Each missing extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException unless the caller
                    // supplies all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename;
                    final boolean reload;
                    Playlist playlist = null;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes "".equals(null) false, so reload can still be true;
                    // savePlaylist then rejects the null name and sets ERROR_SAVING right after
                    // EXPANDED.
                    reload = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, chosenPlaylist.id);
                        return;
                    } else if (chosenPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it mid-run.
                            expander = new PlaylistExpander(chosenPlaylist.id, chosenPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles= res.getStringArray(titlesResId);
                                final String[] descriptions= res.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                final PlaylistExpander x = expander;
                                // The chosen playlist's status, author, description and image URL
                                // are copied onto the expander before expand runs.
                                x.status = chosenPlaylist.status;
                                x.author = chosenPlaylist.author;
                                x.description = chosenPlaylist.description;
                                x.imageUrl = chosenPlaylist.imageUrl;
                                playlist = x.expand(filenames, titles, descriptions, trackTypeNames).getPlaylist();
                            }
                        }
                    }
                    // A cancellation takes priority even when getPlaylist returned a playlist, so
                    // currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save follows the EXPANDED broadcast, so receivers hear of the
                        // expansion before the file write starts and may later get SAVED or ERROR.
                        if (reload) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand; playlistId is still null, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audio180267_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is handled; with no
                // playlist or no filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audio180267_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing to do - we've already set the cancelled flag
            }
        }
    }
    
    /**
     * Replaces the loader field so the cancel paths act on this load. The time is read before
     * load, so age is measured from when loading started; a cancelled or failed load sets no
     * status here and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long t = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // loader.timestamp is used as the saved time. For example, saved 25 h ago gives
                    // age 90000000 ms, which exceeds the 86400000 default, so the playlist is
                    // STALE.
                    long age = t - loader.timestamp;
                    // a max age of zero or less means the saved playlist never goes stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A negative age, meaning a saved time later than now, is also treated as
                        // stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh result is turned into a playlist; a stale one leaves the
                        // return value null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as a load error and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front. The new loader replaces the
     * field, and onDestroy skips cancelling it while status is SAVING, so shutdown does not cut a
     * write short.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so the
     * new value is stored before this returns and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
