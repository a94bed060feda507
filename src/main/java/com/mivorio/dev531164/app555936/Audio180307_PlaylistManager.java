/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chooses the job by intent action, and reports each outcome with a broadcast. The playlist being
 * worked on is held in a static field that other code reads and replaces through the two static
 * accessors. A successful LOAD or EXPAND replaces it, and SAVE (or EXPAND with the save flag)
 * writes it to a file. Every step records a PlaylistStatus in a volatile field and also in private
 * shared preferences, which readStatus and the is… helpers read. CANCEL is handled in
 * onStartCommand on the main thread, because IntentService queues intents and a cancel seen only
 * in onHandleIntent would run after the current job had finished.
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

public class Audio180307_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver for the current job, kept in a field so that onStartCommand and onDestroy on
     * the main thread can cancel it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public Audio180307_PlaylistManager() {
        super("Audio180307_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, and nothing is done in that case.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long loadIfOlderThanMillisecs = intent.getLongExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // An empty or missing filename fails before any loader is created. When the
                // filename is null, the error broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null here means the playlist was stale, not found, unreadable, failed or
                    // cancelled, and status holds whichever case loadPlaylist recorded.
                    final Playlist playlist = loadPlaylist(filename, loadIfOlderThanMillisecs);
                    // Checked after the load because CANCEL can arrive on the main thread while
                    // the load runs. A cancel from the flag, the loader or the expander wins over
                    // a loaded result.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so that receivers calling
                            // getCurrentPlaylist already see the new playlist. Status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE from NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader reported failure or
                        // cancellation without throwing.
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist, so a setCurrentPlaylist call during
                // expansion does not change the input.
                final Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                String playlistId = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Each of the four array ids is passed to getStringArray below, so a caller
                    // must supply all four. The default is 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                    
                    // A save needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(playlistFilename)) && 
                        intent.getBooleanExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the volatile field before the arrays are read, so a CANCEL
                            // arriving from now on can reach the expander.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                                
                                // The id and title go to the constructor, and the remaining header
                                // fields are copied so the expanded playlist keeps them.
                                playlistExpander.description = inputPlaylist.description;
                                playlistExpander.author = inputPlaylist.author;
                                playlistExpander.status = inputPlaylist.status;
                                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                                
                                outputPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation through the expander takes priority over any output it
                    // produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (outputPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in LOAD, and only when expansion
                            // succeeded.
                            currentPlaylist = outputPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the EXPANDED broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(outputPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there was no current playlist to expand, so the broadcast has
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds now. A null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Status is set to SAVING before the loader is stored in playlistStore, and onDestroy reads
     * that status to leave a save in progress uncancelled. The filename is included in the success
     * and error broadcasts.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null ||
                playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;                
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once. It
     * raises the flag, marks the loader cancelled by writing its state directly, asks the expander
     * to cancel, and calls stopSelf, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent's CANCEL branch then does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Persists the status with a synchronous commit, so readStatus in another component sees it at
     * once, even after this service has been destroyed.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings =
            getSharedPreferences("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so each caller sets the status first. Filename and id
     * are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the stored copy is recent enough. With the one-day default of
     * 86,400,000 ms, a file saved two days earlier has age 172,800,000 and is STALE. A limit of 0
     * or below turns the age check off. currentTime is read before load, so the time spent loading
     * does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long loadIfOlderThanMillisecs) {
        Playlist loadedPlaylist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load leaves the status unchanged and returns null.
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long age = currentTime - playlistStore.timestamp;
                    // A stored playlist that is too old (or dated in the future) is not loaded
                    if (loadIfOlderThanMillisecs > 0L && (age < 0L || age > loadIfOlderThanMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Gives UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences("com.mivorio.dev531164.app555936.Audio180307.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a loader that is still running or pending unless a save is under way, and cancels an
     * unfinished expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
