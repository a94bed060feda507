/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, choosing the job by the intent action in onHandleIntent. A CANCEL intent is
 * handled earlier in onStartCommand on the main thread, which sets volatile flags and cancels the
 * current loader or expander so the worker sees it when its job returns. Results are shared
 * through the static currentPlaylist, which LOAD and EXPAND replace and EXPAND and SAVE read, so
 * EXPAND or SAVE needs a prior LOAD or setCurrentPlaylist. Each step's status is kept in a field,
 * persisted to SharedPreferences for the static readStatus helpers, and reported in broadcasts.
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

public class Audio180251_PlaylistManager extends IntentService {

    public Audio180251_PlaylistManager() {
        super("Audio180251_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives the service instance that produced it and can be read by
     * receivers of the LOADED and EXPANDED broadcasts.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and its
     * timestamp is within maxAge; otherwise returns null. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, but leaves the caller's status untouched when the loader reports cancel or
     * failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        this.store = new Playlist.PlaylistLoader();
        if (this.store == null) {
            playlist = null;
        } else {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, filename);
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    playlist = null;
                } else {
                    // The loader's timestamp is a time in milliseconds here. For
                    // example, a timestamp of 1000 and a current time of 5000 give an age of 4000 ms.
                    long age = currentTimeMillis - this.store.timestamp;
                    // A maxAge of zero or less accepts any age. Otherwise the age must be in
                    // 0..maxAge: with the one-day default of 86400000 ms, an age of 90000000 ms is
                    // STALE, and a negative age from a future timestamp is also rejected.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // The caller reports this case as PLAYLIST_NOT_LOADED carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename, moving status to SAVING and
     * then SAVED and broadcasting PLAYLIST_SAVED with the filename. A null playlist, a null or
     * empty filename, or an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before store is replaced, so onDestroy, which skips cancelling the loader while
        // status is SAVING, leaves this write alone.
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store != null) {
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field as the STATUS extra, so callers set the failure status before
     * calling. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These read the persisted value, so they report the last status written rather than whether
     * the service is currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper resources) {
        PlaylistStatus playlistStatus = readStatus(resources);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper resources) {
        return readStatus(resources) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper resources) {
        PlaylistStatus playlistStatus = readStatus(resources);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancels a loader that is still pending or running, except during SAVING so that a save
        // in progress is not stopped; the expander is cancelled whenever it is pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null || (!this.store.isPending() && !this.store.isRunning()))) {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier job. cancelled is never reset, so later
        // LOAD or EXPAND intents handled by this same instance report as cancelled.
        if (intent != null && "com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD needs a non-empty filename; the age limit defaults to one day.
            if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long longExtra = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                    // Checked after loading because a cancel from onStartCommand can arrive
                    // mid-load. A cancelled expander left from an earlier EXPAND also counts, and
                    // the result is discarded even if a playlist came back.
                    if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so receivers can read it through
                            // getCurrentPlaylist; status stays FRESH as set by loadPlaylist.
                            currentPlaylist = loadPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", stringExtra);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or LOADING when the loader reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int intExtra = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    int saveAfterExpanding = 0;
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = 1;
                    }
                    Playlist playlist;
                    // A cancel that arrived before expansion started ends the job without creating
                    // an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the source id and title here, and its
                            // description, status, author and image URL below, before expand is
                            // given the four arrays.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(intExtra);
                                String[] titles = resources.getStringArray(intExtra2);
                                String[] descriptions = resources.getStringArray(intExtra3);
                                String[] trackTypes = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.status = sourcePlaylist.status;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked first, whatever expand returned, because onStartCommand may cancel
                    // the expander while expand runs.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the source playlist before the broadcast, so a following
                            // SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after EXPANDED is broadcast, so status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding != 0) {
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
            } else if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME"));
            } else {
                // cancellation is handled in onStartCommand
                if ("com.mivorio.dev531164.app555936.Audio180251.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    /**
     * Volatile because onStartCommand and onDestroy on the main thread touch these fields while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and the static accessors; the worker thread writes it and other
     * threads may read it.
     */
    private static Playlist currentPlaylist;
}
