package com.mivorio.dev531164.app555936;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public class NetworkUtils {
    /** Cached files can be read: storage mounted, writable or not. */
    public static boolean isStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be downloaded into or deleted from the cache: storage mounted writable. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
