/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. LOAD reads a file through a PlaylistLoader and,
 * if it is recent enough, makes it the static current playlist. EXPAND builds a new playlist from
 * the current one and four string-array resources through a PlaylistExpander, replaces the current
 * playlist and can then save it. SAVE writes the current playlist to a file. Each step stores a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * report progress without a service instance. CANCEL is handled in onStartCommand on the main
 * thread, so it can reach work that is already running.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180266_PlaylistManager extends IntentService {

    /**
     * One playlist shared by this process: LOAD and EXPAND replace it only on success, while
     * EXPAND and SAVE read it as their input.
     */
    static private Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio180266_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than an instance field, so any component can call it. The
     * value stays as it is until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well because an expand with SAVE_AFTER_EXPANDING finishes by
     * saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Mirrors the persisted status for this instance; broadcastError and onDestroy read it. The
     * volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader of the current job are kept in fields so that CANCEL and onDestroy
     * can reach them. savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Once set, it stays true for this instance: a later queued EXPAND stops early, and a later
     * LOAD runs but reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;

    public Audio180266_PlaylistManager() {
        super("Audio180266_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the loader is cancelled only when the status is
        // not SAVING. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs before queueing, so it can flag a job that onHandleIntent is running. The
            // intent still goes to super and is queued, but onHandleIntent has no branch for it.
            if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
            if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                // If the filename is missing or empty, nothing is loaded and the result is
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If any of the three cancel flags is set, the loaded result is thrown away,
                    // even when loading succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            if (playlist != null) {
                                i.setAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio180266_PlaylistManager.currentPlaylist = playlist;
                                i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // The playlist is null here, for example because the file was stale or
                            // not found. The STATUS extra tells the receiver which case it was.
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean mustSave = false;
                Playlist playlist = null;
                // Takes a snapshot of the current playlist, so the id and metadata all come from
                // one object even if another thread reassigns the static field.
                final Playlist playlistToBeExpanded = Audio180266_PlaylistManager.currentPlaylist;
                String playlistId = null;

                if (playlistToBeExpanded != null) {
                    playlistId = playlistToBeExpanded.id;
                    // A resource id that is absent from the intent defaults to 0.
                    int filesIntId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesIntId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsIntId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesIntId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    // The save flag counts only when the filename is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    mustSave = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    }
                    else if (playlistToBeExpanded != null) {
                    final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built with the id and title. Author, image,
                            // description and status are copied onto it below, before expand runs.
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                            if (expander != null) {
                                final String[] filesA = resources.getStringArray(filesIntId);
                                final String[] titlesA = resources.getStringArray(titlesIntId);
                                final String[] descsA = resources.getStringArray(descsIntId);
                                final String[] trackTypesA = resources.getStringArray(trackTypesIntId);
                                expander.author = playlistToBeExpanded.author;
                                expander.imageUrl = playlistToBeExpanded.imageUrl;
                                expander.description = playlistToBeExpanded.description;
                                expander.status = playlistToBeExpanded.status;
                                // The four arrays are passed as parallel lists of files, titles,
                                // descriptions and track types. The playlist returned by
                                // getPlaylist becomes the result.
                                playlist = expander.expand(filesA, titlesA, descsA, trackTypesA).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // When saving follows, the status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent i = new Intent();
                        if (playlist != null) {
                            i.setAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio180266_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        if (mustSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is current, savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio180266_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager", 0);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the field first, so a following broadcastError reports the new value. commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager", 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH, and null in every other case. The
     * time is taken before loading, and age is that time minus the loader's timestamp. For
     * example, with a limit of 86,400,000 and an age of 90,000,000, the status is STALE and the
     * result is null. A limit of 0 or less turns the age check off, and a negative age counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load is cancelled, or fails without an exception, the status is left
                // unchanged and the result is null.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = (now - loader.timestamp);
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with a loader that wraps the playlist. Success means save returned
     * without an IOException. Any other outcome, such as a null playlist, a null or empty
     * filename, or an IOException, gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the status before
     * calling this. FILENAME and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev531164.app555936.Audio180266.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
}
