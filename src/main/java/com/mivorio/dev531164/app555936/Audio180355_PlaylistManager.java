/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and keeps
 * the resulting playlist in a static field that other classes read and replace through the static
 * accessors. Each step records its status both in a volatile field and in shared preferences, so
 * the static readStatus helpers can check progress from any context. Results go out as broadcasts:
 * loaded, not loaded, expanded, saved, or a generic error that carries the status name. A CANCEL
 * start command is handled on the main thread in onStartCommand, where it sets a flag and marks
 * the active loader and expander; the worker checks these after its current step. EXPAND works on
 * the playlist left by an earlier LOAD and can chain a save.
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
public class Audio180355_PlaylistManager extends IntentService {

    /**
     * Shared with other classes through the static accessors, and kept across service instances;
     * this class replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by CANCEL and read on the worker thread, so it is volatile;
     * nothing shown clears it during this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value setStatus persists; onDestroy reads it to avoid interrupting a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; the main thread reaches the current one through this
     * field to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio180355_PlaylistManager() {
        super("Audio180355_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Saving also runs through the loader field (see savePlaylist), so this check keeps a
        // shutdown from cutting off a write in progress.
        if (this.status != PlaylistStatus.SAVING) {
            // Don't cancel the loader while it is saving the shared Playlist object
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                // Cancels by setting the state directly; loadPlaylist and onHandleIntent check
                // isCancelled after load returns.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this branch can reach a worker that is
            // still busy in onHandleIntent.
            if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent matches none of
        // its actions for it.
        return super.onStartCommand(intent, flags, startId);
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
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns off the staleness check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist temp = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, so a cancelled request
                    // reports CANCELLED_LOADING even if loadPlaylist produced a playlist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Loading was cancelled: report an error
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (temp != null) {
                        if (temp != null) {
                            // N.B. loadPlaylist() sets status
                            final Intent loaded = new Intent();
                            loaded.setAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on this success path; a stale,
                            // missing or failed load leaves the previous one in place.
                            currentPlaylist = temp;
                            loaded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loaded);
                        }
                    } else {
                        // N.B. loadPlaylist() sets status
                        final Intent loadFailed = new Intent();
                        loadFailed.setAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        loadFailed.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
                        loadFailed.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadFailed);
                    }
                } else {
                    // Reached for a null or empty filename; no loader is created.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids default to 0 and are passed to getStringArray unchecked, so
                    // each must name a string-array resource.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    // Needs the flag and a filename that is not empty; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlistWrapper = null;
                    // A CANCEL received earlier in this instance's life ends the expand before any
                    // work is done.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        // Assigning the field first lets onStartCommand and onDestroy cancel this
                        // expander while expand runs.
                        if (res != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.status = playlist.status;
                            // A null result from getPlaylist falls through to ERROR_EXPANDING
                            // below.
                            playlistWrapper = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                    // Cancellation during expand wins over any result it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlistWrapper != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlistWrapper != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = playlistWrapper;
                            expanded.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistWrapper.id);
                            this.sendBroadcast(expanded);
                        }
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlistWrapper, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports the result; a null shared playlist or
                // a missing filename ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeds and the data is fresh, otherwise null. Sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves LOADING when the loader ends cancelled
     * or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;
                    // Example: with maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, giving STALE and null. A negative age, meaning a
                    // timestamp after now, also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException so that a missing file is told apart
                // from other read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts PLAYLIST_SAVED on success.
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; onDestroy leaves it alone while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so readStatus in other components sees the new
     * value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always sent; filename and playlist id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /* Methods accessed directly by this and other classes */

    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN until setStatus has stored something. The stored string must be a PlaylistStatus
        // name, as setStatus writes it, because valueOf throws on any other.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180355.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the other helpers below, reads the persisted status rather than the field, so no
     * service instance is needed.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whatever is set here becomes the input of the next EXPAND or SAVE request.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
