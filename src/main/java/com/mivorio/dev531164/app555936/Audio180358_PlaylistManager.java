/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker thread,
 * and reports results by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * saved playlist file and checks its age. EXPAND builds a playlist from four string-array
 * resources, using the current playlist's id, title and metadata. SAVE writes the current playlist
 * to a file. The static current playlist passes results between requests and callers, and each
 * status change is written to SharedPreferences so the static query methods can read it without a
 * service instance.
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

public class Audio180358_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS",
     * shared by setStatus and loadStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager";

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.action.CANCEL";

    /**
     * Result actions; receivers tell failures apart by the EXTRA_STATUS value that broadcastError
     * attaches.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531164.app555936.Audio180358.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts; the four RES_ID extras
     * must name string-array resources and default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID";

    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is read by callers through
     * getCurrentPlaylist; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the loader and expander of the running request so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand; once true, later LOAD and EXPAND requests on
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio180358_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio180358_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when the preferences or the
     * key are absent.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops a running load or expansion; a running save is left to finish.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is not marked cancelled
        // and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                // Status is persisted before any work, so isExpanding reports true to other
                // components while the request runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist; its id, title and metadata seed the expander,
                // and its id tags every error broadcast for this request.
                final Playlist tracker = currentPlaylist;
                if (tracker != null) {
                    final String playlistId = tracker.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true here when the save extra is set;
                    // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel received before this request started skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tracker.id);
                        return;
                    } else {
                        final Resources res;
                        if (tracker != null && (res = getResources()) != null) {
                            // Stored in the field before expanding, so a cancel arriving during
                            // expand() can reach it.
                            expander = new Playlist.PlaylistExpander(tracker.id, tracker.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the template's metadata so the expanded playlist carries
                                // it over alongside the new tracks.
                                expander.status = tracker.status;
                                expander.description = tracker.description;
                                expander.author = tracker.author;
                                expander.imageUrl = tracker.imageUrl;
                                playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist returned by a
                    // cancelled expander is reported as CANCELLED_EXPANDING, not EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on this same worker thread after the broadcast and sends its
                        // own SAVED or error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day; callers can pass 0 or less for no
                // limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander field may still hold one from an earlier expansion on this
                    // instance; if that one was cancelled, this load is reported as cancelled too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with expansion, the static playlist is updated before the
                                // broadcast goes out.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader reported failure without
                            // an exception.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is read at handling time, not when the request was queued.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request right away, before it is queued for the worker thread.
     *
     * @param intent  The Intent supplied to startService(Intent), as given.
     *                This may be null if the service is being restarted after
     *                its process has gone away.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancellation takes effect while the worker is still busy with an earlier
                // request.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service without waiting for queued requests; onDestroy then repeats
                // cancellation for any loader or expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a Playlist instance from a saved file.
     * <p/>
     * <b>Important!</b> Must be called from background (non-UI) Thread.
     *
     * @param filename the name of playlist file
     * @param maxAge   the maximum age of playlist in milliseconds, or 0 or less for no limit
     * @return the loaded Playlist instance or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Kept in the field so a cancel request can mark it cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so time spent reading the file is not counted toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // load can return cancelled or failed. Only a successful load is read.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, now 1,000,000,000 and timestamp 999,000,000 give 1,000,000
                    // ms, which is within the default 86,400,000. A negative age, meaning a
                    // modification time in the future, counts as stale unless maxAge is 0 or less.
                    final long loadedAge = now - loader.timestamp;
                    if (maxAge <= 0 || (loadedAge >= 0 && loadedAge <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, which it extends; a missing file yields NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a {@link Playlist} instance to a file.
     * <p/>
     * <b>Important!</b> Must be called from background (non-UI) Thread.
     *
     * @param playlist the Playlist instance to save
     * @param filename the name of playlist file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path reaches this method without passing through
            // the SAVE action.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a saving loader and, with status
            // SAVING, leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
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
        } else {
            // A null playlist, or a null or empty filename, is reported as a save error without
            // writing anything.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the calling thread, so the persisted status is in place
        // before any broadcast that follows.
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always attaches the current status; filename and playlist id are added only when non-null,
     * so receivers must treat each as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

}
