/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * keeps it only if its timestamp is within a maximum age. An EXPAND intent builds a new playlist
 * from four string-array resources, reusing the current playlist's id and header fields. A SAVE
 * intent writes the current playlist to a file. Each step records progress through setStatus,
 * which updates both the volatile field and a SharedPreferences entry, so the static helpers can
 * read status without a service instance; results leave as broadcasts, and the loaded or expanded
 * playlist sits in a static field shared across the process.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180357_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here clears it, so once set it applies to every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, put into NOT_LOADED and ERROR broadcasts and checked by
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist currentPlaylist;

    /**
     * The loader currently in use, for either a load or a save; it is kept in a field so
     * onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audio180357_PlaylistManager() {
        super("Audio180357_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Reads the value setStatus writes, using the same preferences file and key; it returns
     * UNKNOWN when the key is absent, and valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read stored status, if set
        SharedPreferences preferences = cw.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String stat = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stat);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Always call super first
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && (storage != null && (storage.isPending() || storage.isRunning())))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // Use one day as the default if none provided

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Any cancellation during the load discards the result, even when a playlist
                    // came back.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If playlist was loaded successfully, send out appropriate broadcast
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader was cancelled or
                            // failed without throwing.
                            broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // If we only need to broadcast an error, then do so here...
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // If we only need to broadcast an error, then do so here...
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so a concurrent setCurrentPlaylist cannot change the
                // source while the expansion runs.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    // A missing extra yields resource id 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // If we only need to broadcast an error, then do so here...
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                // Copies header fields, so the expanded playlist keeps the
                                // original's status, author, description and image.
                                expander.status = originalPlaylist.status;
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist produced while a
                    // cancel arrived is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // If we only need to broadcast an error, then do so here...
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after the EXPANDED broadcast and the update to
                        // currentPlaylist, so listeners see the new playlist even if the save
                        // fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // If we only need to broadcast an error, then do so here...
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // If we only need to broadcast an error, then do so here...
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // If no playlist has been loaded or expanded, currentPlaylist is null and the save
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, which lets a cancel
     * reach a running load or expansion. The CANCEL intent still goes to super and gets queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request stops any running load or expansion and stops the service
        if (intent != null && "com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it exists, loads without failure and is fresh enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                // Preload playlist header info
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long playlistAge = now - storage.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future counts as stale. Example: with maxAge 86,400,000 and a file written
                    // 7,200,000 ms earlier, the age is within range and the playlist is FRESH.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        // Playlist is fresh enough, load it fully
                        playlist = storage.getPlaylist(this);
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

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the storage field, so a cancel arriving now targets this save loader.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path ends here: a null playlist, a null or empty name, or an IOException.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // If we only need to broadcast an error, then do so here...
            broadcastError(fileName, null);
        }
    }

    /**
     * Status is written in two places: the field for this instance, and preferences for other
     * classes.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Store status, so we can read it on other classes
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Each caller sets status first, so the broadcast's STATUS extra names the specific failure;
     * the file name and playlist id are added only when present.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev531164.app555936.Audio180357.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
}
