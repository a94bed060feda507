/*
 * Holds per-URI cache entries in a HashMap guarded by the instance lock, creating an entry on the
 * first write for a URI. Readers get a shared empty CacheItem for unknown URIs instead of null.
 * write and read define a versioned binary form used by the saver and loader services, and the
 * Parcelable methods wrap those same bytes in a byte array.
 */
package com.mivorio.dev531164.app555936;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per item URI. The screens' sync tasks read it off the main
 * thread while the service changes it, so every access is synchronized. write/read give the form
 * AudioCacheSaver and AudioCacheLoader keep on disk; the Parcel carries the same bytes.
 */
public class AudioCacheMap implements CacheConnection, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * First int of the serialized form; read rejects any other value.
     */
    private static final int VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Final and set once in the constructor, so getCachePath and generatePath read it without the
     * lock.
     */
    private final String cachePath;
    private CacheListener listener;

    /**
     * The cache folder is the app's cache folder on external storage (what getExternalCacheDir()
     * returns), so NetworkUtils' storage state applies to it.
     */
    public AudioCacheMap() {
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev531164.app555936/cache/audio").getPath();
    }

    /**
     * Not synchronized itself: callers hold the lock, or, as in read, the map is not yet visible
     * to other threads.
     */
    private CacheItem obtain(String itemUri) {
        CacheItem item = items.get(itemUri);
        if (item == null) {
            item = new CacheItem();
            items.put(itemUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String itemUri) {
        CacheItem item = items.get(itemUri);
        // An unknown URI gets CacheItem.empty() and no entry is added, so contains stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String itemUri, int progress) {
        obtain(itemUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String itemUri, int progress, CacheItem.CacheState status) {
        // Two separate lock acquisitions: another thread can see the new progress before the new
        // status.
        setProgress(itemUri, progress);
        setStatus(itemUri, status);
    }

    /**
     * The listener hears of real changes only, outside the lock.
     */
    @Override
    public void setStatus(String itemUri, CacheItem.CacheState status) {
        CacheListener notify;
        synchronized (this) {
            CacheItem item = obtain(itemUri);
            // Setting the status an item already has does not notify the listener.
            if (item.state == status) {
                return;
            }
            item.state = status;
            // The listener is captured under the lock but called after it is released, so other
            // threads are not blocked during the callback.
            notify = listener;
        }
        if (notify != null) {
            notify.onStatusChanged(itemUri, status);
        }
    }

    @Override
    public synchronized void setPath(String itemUri, String path) {
        // Null is stored as "", which getTempPath's length check and writeUTF (which cannot write
        // null) rely on.
        obtain(itemUri).path = (path != null) ? path : "";
    }

    @Override
    public synchronized void setCached(String itemUri, boolean cached) {
        obtain(itemUri).cached = cached;
    }

    @Override
    public synchronized boolean contains(String itemUri) {
        return items.containsKey(itemUri);
    }

    @Override
    public synchronized boolean isCached(String itemUri) {
        return getItem(itemUri).cached;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String itemUri) {
        return getItem(itemUri).state;
    }

    @Override
    public synchronized String getPath(String itemUri) {
        return getItem(itemUri).path;
    }

    @Override
    public synchronized String getTempPath(String itemUri) {
        String path = getPath(itemUri);
        // Example: a path of "/x/a.mp3" gives "/x/a.mp3" plus TEMP_SUFFIX; an item with no path
        // yet gives "".
        return (path.length() > 0) ? path + HttpDownloader.TEMP_SUFFIX : "";
    }

    /**
     * The file name is the MD5 of the URI, so two URIs ending in the same name do not share a
     * file, plus the URI's extension.
     */
    @Override
    public String generatePath(String itemUri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits ("%02x" prints byte -1 as "ff"),
            // giving a 32-character name.
            for (byte b : MessageDigest.getInstance("MD5").digest(itemUri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these are rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(itemUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(cachePath, name.toString()).getPath();
    }

    /**
     * Layout: version, entry count, then per entry the URI, path, cached flag, state name and
     * progress. HashMap order makes the byte order vary between runs, but read does not depend on
     * it.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            // Stored by name, so reordering the enum's constants keeps old files readable, while
            // renaming one breaks them.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache index version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Turned into an IOException so an unknown state name takes the same error path as
                // a truncated file.
                throw new IOException(e.getMessage());
            }
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        // The parcel carries exactly the bytes that the file format holds.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                // createFromParcel cannot throw a checked exception, so bad bytes are rethrown as
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
