/*
 * Writes the map into a temporary file next to the target, closes it and then renames it over the
 * target. Missing extras, a write error or a failed rename all delete the temporary file and
 * broadcast ERROR. Success broadcasts SAVED, and each broadcast carries the file name.
 */
package com.mivorio.dev531164.app555936;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the index given as extra.AUDIO_CACHE to the private file named by extra.FILENAME and
 * broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR when it cannot. The index goes to a
 * temporary file first, so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev531164.app555936.extra.AUDIO_CACHE");
        // Nothing is written when the name or the map is missing.
        if (filename == null || filename.length() == 0 || map == null) {
            broadcast("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        final File file = getFileStreamPath(filename);
        // The temporary file sits in the same private folder, so the rename stays within one file
        // system.
        final File temp = getFileStreamPath(filename + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            map.write(out);
            // Closing before the rename flushes the buffer; setting out to null keeps finally from
            // closing it a second time.
            out.close();
            out = null;
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the same cleanup.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to move " + temp + " to " + file);
            }
            broadcast("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            broadcast("com.mivorio.dev531164.app555936.AudioCacheSaver.broadcast.ERROR", filename);
        } finally {
            // out is non-null here only when writing or closing failed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The temporary file was deleted above.
                }
            }
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531164.app555936.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
