package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index named by extra.FILENAME from the app's private files and broadcasts it as
 * extra.AUDIO_CACHE with AudioCacheLoader.broadcast.LOADED. A file not written yet loads as an
 * empty index, so the service can save to that name later; an unreadable one ends in ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        final File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.LOADED", filename, new AudioCacheMap());
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            AudioCacheMap map = AudioCacheMap.read(in);
            broadcast("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.LOADED", filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev531164.app555936.AudioCacheLoader.broadcast.ERROR", filename, null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Already read.
                }
            }
        }
    }

    private void broadcast(String action, String filename, AudioCacheMap map) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", filename);
        if (map != null) {
            intent.putExtra("com.mivorio.dev531164.app555936.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intent);
    }
}
