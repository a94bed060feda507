/*
 * Runs as a bound and started Android service that holds an audio download cache map and exposes
 * it through the CacheConnection methods, each of which delegates to the current map or returns an
 * empty default when the map is null. Downloads, cache-file saves and cache-file loads are each
 * handed to a separate service (FileDownloader, AudioCacheSaver, AudioCacheLoader) through
 * startService. The three inner receivers take those services' result broadcasts, update the map
 * or the save/load bookkeeping, and re-broadcast an AudioCache action limited to this package. The
 * fields savingFile, loadingFile, loadedFile and pendingFile tie saves and loads together:
 * switching cache files saves the loaded one first and loads the pending one once that save ends.
 * onCreate has to run before any result broadcast arrives, since it registers the receivers and
 * attaches the listener that forwards map status changes.
 */
package com.mivorio.dev531164.app555936;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy; the null checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file a started save is writing, or "" once it ends. saveCache refuses a
     * second save of this name, and the saver receiver drops broadcasts for any other name. It is
     * null until onCreate sets it.
     */
    private String savingFile;
    private boolean saving;
    /**
     * Same role as savingFile for the loader: loadCache skips a repeat of this name, and the
     * loader receiver only accepts results for it.
     */
    private String loadingFile;
    private boolean loading;

    /**
     * Cache file whose map is now in cache. It is set only when the loader reports LOADED and is
     * "" until then, which makes queueSave load directly instead of saving first.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the running save of loadedFile ends; "" means no switch is waiting.
     */
    private String pendingFile = "";

    /**
     * Single in-process observer set through setListener; the map listeners installed in onCreate
     * and after a load pass each status change to it after broadcasting it.
     */
    private CacheListener listener;
    /**
     * Starts as a fresh map, is swapped for the map parceled in a LOADED broadcast, and is set to
     * null in onDestroy, which is why the delegates below test for null.
     */
    private CacheConnection cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Hands the whole map, as a Parcelable extra, to AudioCacheSaver to write under filename. The
     * cast needs cache to be an AudioCacheMap, which holds for every non-null value this class
     * assigns. An empty name, a null map, or a save already running for the same name returns
     * without starting anything.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    @Override
    public CacheItem getItem(String itemUri) {
        // The delegating getters fall back to neutral values (empty item, "", false, NONE) while
        // the map is null, so calls made after onDestroy get defaults instead of an exception.
        return (cache != null) ? cache.getItem(itemUri) : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String itemUri, int progress) {
        // The delegating setters are silently dropped while the map is null.
        if (cache != null) {
            cache.setProgress(itemUri, progress);
        }
    }

    @Override
    public void setProgressStatus(String itemUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(itemUri, progress, status);
        }
    }

    @Override
    public void setStatus(String itemUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(itemUri, status);
        }
    }

    @Override
    public void setPath(String itemUri, String path) {
        if (cache != null) {
            cache.setPath(itemUri, path);
        }
    }

    @Override
    public void setCached(String itemUri, boolean cached) {
        if (cache != null) {
            cache.setCached(itemUri, cached);
        }
    }

    /**
     * Handles AudioCacheLoader results. Each branch first compares the broadcast's FILENAME with
     * loadingFile, so a result with no name, or for a load that is no longer the current one,
     * changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Received loaded file broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // Recorded before the map swap; queueSave compares later requests against this
                // name.
                loadedFile = filename;

                AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev531164.app555936.extra.AUDIO_CACHE");
                // The loaded map replaces the current one outright; items and statuses in the
                // previous map are not merged in.
                cache = map;
                // loadCache already clears a matching pendingFile when the load starts, so this
                // only has an effect if pendingFile was set to the same name again while the load
                // ran.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
                // Attaches the same forwarding listener as onCreate, because that one stays on the
                // replaced map; without this, status changes after a load would reach neither the
                // broadcast nor listener.
                cache.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String itemUri, CacheItem.CacheState newStatus) {
                        broadcastStatusChange(itemUri, newStatus);

                        if (listener != null) {
                            listener.onStatusChanged(itemUri, newStatus);
                        }
                    }
                });

                // LOADED goes out before loadingFile is cleared; clearing it lets a later
                // loadCache of the same name start again.
                broadcastLoaded(filename);
                loading = false;
                loadingFile = "";
            } else
            if ("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Received cancelled file broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // A cancelled load leaves cache and loadedFile as they were.
                broadcastCancelled(filename);

                loading = false;
                loadingFile = "";
            } else
            if ("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Received error loading file broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // The error broadcast carries an empty FILE extra, so receivers cannot tell which
                // load failed; cache and loadedFile stay unchanged.
                broadcastError();

                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and drives the second half of a cache switch. SAVED,
     * CANCELLED and ERROR all end the save and, if queueSave left a pendingFile, start loading it.
     * Example: with loadedFile "a.dat", queueSave("b.dat") sets pendingFile to "b.dat" and saves
     * "a.dat"; SAVED for "a.dat" calls loadCache("b.dat"), and its LOADED sets loadedFile to
     * "b.dat".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Received saved broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                broadcastSaved(filename);

                saving = false;
                // Cleared before the pending load, so a later save of the same name is not refused
                // as a duplicate.
                savingFile = "";

                // loadCache clears pendingFile itself when the names match, so the assignment that
                // follows only repeats that.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else
            if ("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Received cancelled broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                broadcastCancelled(filename);

                saving = false;
                savingFile = "";

                // A cancelled save still moves on to the pending load, so the switch completes
                // even though the previous map's save did not finish.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else
            if ("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Received error saving broadcast, but we need to check filename :
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // A failed save sends the generic error with an empty FILE and then still loads
                // the pending file.
                broadcastError();

                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader progress into the map, but only for URIs the map already contains.
     * contains() is called on cache without a null check, which relies on onDestroy unregistering
     * this receiver before it nulls cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This test is a separate if rather than part of the else chain below; since a
            // broadcast has a single action, at most one branch still runs.
            if ("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !cache.contains(filename)) {
                    // We don't own this file uri.
                    return;
                }
                final String path = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.TO_PATH");

                // The map status is updated before the DOWNLOADING re-broadcast, so a receiver
                // that queries the service on that broadcast sees the new state.
                cache.setStatus(filename, CacheItem.CacheState.DOWNLOADING);

                broadcastDownloading(filename, path);
            }
            if ("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !cache.contains(filename)) {
                    // We don't own this file uri.
                    return;
                }
                final String path = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.TO_PATH");

                // Marked cached before the status change, so anything reacting to DOWNLOADED
                // already finds isCached true.
                cache.setCached(filename, true);
                cache.setStatus(filename, CacheItem.CacheState.DOWNLOADED);

                // AUTOPLAY is passed through from the downloader's broadcast; download() put it
                // into the downloader's start intent.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);

                broadcastDownloaded(filename, path, autoPlay);
            } else
            if ("com.mivorio.dev531164.app555936.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !cache.contains(filename)) {
                    // We don't own this file uri.
                    return;
                }
                // Cancellation only updates the map; no AudioCache broadcast is sent from this
                // branch.
                cache.setStatus(filename, CacheItem.CacheState.CANCELLED);
            } else
            if ("com.mivorio.dev531164.app555936.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !cache.contains(filename)) {
                    // We don't own this file uri.
                    return;
                }
                cache.setStatus(filename, CacheItem.CacheState.ERROR);

                final String errorMsg = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded together with the item URI; otherwise the
                // generic error with an empty FILE is sent.
                if (errorMsg != null && errorMsg.length() > 0) {
                    // The message is sent in the ERROR_MESSAGE extra, with the item URI in the
                    // FILE extra.
                    broadcastError(errorMsg, filename);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * From API 33 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps from reaching these receivers. Older releases have no such flag,
     * so the two-argument form is used there.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Every outgoing broadcast sets the package to this app's own, so only this app's components
     * receive it. It also adds CATEGORY_DEFAULT, so a receiving filter must list that category to
     * match.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Same ERROR action, with FILE naming the file and no ERROR_MESSAGE.
     */
    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILE", file);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.LOADED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.CANCELLED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.SAVED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.DOWNLOADED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.DOWNLOADING");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    /**
     * The status goes out as the enum constant's name(), so a receiver can restore it with
     * CacheState.valueOf.
     */
    void broadcastStatusChange(String itemUri, CacheItem.CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.STATUS", newStatus.name());
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILE", itemUri);

        sendBroadcast(intent);
    }

    @Override
    public boolean contains(String itemUri) {
        return (cache != null) ? cache.contains(itemUri) : false;
    }
    @Override
    public boolean isCached(String itemUri) {
        return (cache != null) ? cache.isCached(itemUri) : false;
    }
    @Override
    public CacheItem.CacheState getStatus(String itemUri) {
        return (cache != null) ? cache.getStatus(itemUri) : CacheItem.CacheState.NONE;
    }
    @Override
    public String getPath(String itemUri) {
        return (cache != null) ? cache.getPath(itemUri) : "";
    }
    @Override
    public String getTempPath(String itemUri) {
        return (cache != null) ? cache.getTempPath(itemUri) : "";
    }
    @Override
    public String generatePath(String itemUri) {
        return (cache != null) ? cache.generatePath(itemUri) : "";
    }

    /**
     * Starts AudioCacheLoader on filename and records it as loadingFile; the resulting map only
     * replaces cache when the loader broadcasts LOADED with this name. An empty name, a null map
     * (as after onDestroy), or a repeat call for the name already loading does nothing.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);

        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Switches the service to cache file filename. With nothing loaded yet, it loads filename
     * directly. With another file loaded, it stores filename in pendingFile and saves the loaded
     * file first, and the saver receiver then loads the pending one. With filename already loaded,
     * it only drops any pending switch. An empty name does nothing, and the length() call needs a
     * non-null argument.
     */
    public void queueSave(String filename) {
        if (filename.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Only an item whose map status is DOWNLOADING gets a CANCEL sent to FileDownloader; any other
     * status, including QUEUED, sends nothing. The map changes later, when the downloader reports
     * CANCELLED to the downloader receiver.
     */
    public void cancelDownload(String filename) {
        if (cache == null || filename == null || filename.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(filename);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev531164.app555936.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", filename);
            startService(intent);
        }
    }

    /**
     * Returns false when nothing can be attempted (no map, empty URI, storage not writable, item
     * not cached) and true otherwise, including when the deletion has only been started. The real
     * outcome arrives through the callback as a DELETED or ERROR broadcast. Example: a cached item
     * whose file was removed outside the app is just reset to not cached and READY, with no
     * broadcast.
     */
    public boolean deleteItem(final String fileUri) {
        if (cache == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isStorageWritable()) {
            // storage not available
            return false;
        }
        if (!cache.isCached(fileUri)) {
            // This file is not in cache.
            return false;
        }
        // Get file path.
        final String path = cache.getPath(fileUri);
        // A cached item with no path has nothing to delete, so it counts as done and its cached
        // flag is left as it is.
        if (path == null || path.length() <= 0) {
            // No path
            return true;
        }
        if (!(new File(path)).exists()) {
            // the item is no longer in the cache.
            cache.setCached(fileUri, false);
            cache.setStatus(fileUri, CacheItem.CacheState.READY);
            return true;
        }
        // Now delete the file
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cache.setCached(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fileUri, path);
                } else {
                    // The message comes from a string resource, with the path as its format
                    // argument.
                    String message = getString(R.string.unable_to_delete_file, path);
                    broadcastError(message, fileUri);
                }
            }
        });
        task.execute(path);
        return true;
    }

    /**
     * Sent only after the delete callback reports success, with the same FROM_URI/TO_PATH extras
     * as the download broadcasts.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.DELETED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    void broadcastError(String errorMessage, String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Normally cache already holds the map from the field initializer; this replaces a null
        // map or the shared EMPTY instance with a new one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Has the system create the app's external cache folder, which holds AudioCacheMap's cache
        // path: since API 30 an app may not create it itself.
        getExternalCacheDir();
        // Every status change in the map is broadcast as STATUS_CHANGE to the app and then passed
        // to the bound listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String itemUri, CacheItem.CacheState newStatus) {
                broadcastStatusChange(itemUri, newStatus);

                if (listener != null) {
                    listener.onStatusChanged(itemUri, newStatus);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Each filter lists every action its receiver branches on, plus CATEGORY_DEFAULT so
            // broadcasts that add that category still match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555936.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // The save and load state is reset together with registration, so a new instance
                // accepts results only for saves and loads it starts itself.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is nulled, so no receiver can reach the null
        // map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // Writes the current map to the loaded file before the map is dropped; with nothing
        // loaded, loadedFile is "" and saveCache returns at once. Because savingFile was just
        // reset, this save is not refused as a duplicate, and because the receivers are already
        // gone, its result is not handled by this instance.
        saveCache(loadedFile);

        if (cache != null) {
            // The listener is detached so the map no longer calls back into this destroyed
            // service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond the start itself, which creates the service and so
        // registers the receivers if it was not yet running.
        if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.START")) {
            // nothing.
        } else if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
            // A missing or empty FILENAME falls back to the package-named default cache file,
            // which save and load share.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev531164.app555936_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev531164.app555936_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.SET_ITEM")) {
            // nothing.
        } else if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
            // OVERWRITE defaults to false, so a plain DOWNLOAD request reuses a file already in
            // the cache.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531164.app555936.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
            download(from, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev531164.app555936.AudioCache.action.DELETE")) {
            final String fileUri = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FROM_URI");
            // The boolean result of deleteItem is dropped here; callers learn the outcome only
            // through broadcasts.
            deleteItem(fileUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the item is already on disk or a download was handed to FileDownloader,
     * and false when there is no map, no URI or no writable storage. Example: with overwrite false
     * and the item cached with its file present, the result is READY plus ALREADY_IN_CACHE and no
     * download. If the file was deleted outside the app, the request falls through and downloads
     * it again.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Check if the item already exists in files.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            // isCached alone is not relied on: a file deleted outside the app would leave the flag
            // set, so the path is checked on disk.
            boolean exists = (new File(toPath)).exists();
            if (!exists) {
                // File doesn't seem to exist, so proceed with download.
            } else {
                // File already exists, so proceed to broadcast that we're already in cache.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath, autoPlay);
                return true;
            }
        }

        // Check that storage is available :
        if (!NetworkUtils.isStorageWritable()) {
            return false;
        }

        // Set status to queued.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure cache dir exists.
        File parent = new File(cache.getCachePath());
        // The mkdirs result is ignored; it returns false both on failure and when the folder
        // already exists.
        parent.mkdirs();

        // Generate the path.

        final String path = cache.generatePath(fromUri);

        // Set path in the cache
        cache.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.mivorio.dev531164.app555936.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the already-cached check above is skipped.
        intent.putExtra("com.mivorio.dev531164.app555936.extra.OVERWRITE", false);
        // Put unacceptable mime types.
        ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev531164.app555936.extra.UNACCEPTABLE_MIME_TYPES", list);
        startService(intent);

        return true;
    }

    /**
     * Carries the same FROM_URI, TO_PATH and AUTOPLAY extras as DOWNLOADED, so receivers can treat
     * both alike.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531164.app555936.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }
}
