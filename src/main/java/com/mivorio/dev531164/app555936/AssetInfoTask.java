/*
 * Reads TrackMetadata on a background thread from the stream of an asset file descriptor and
 * passes the result to the listener on the main thread in onPostExecute. Any IOException yields
 * null, so the listener gets null on failure.
 */
package com.mivorio.dev531164.app555936;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an (uncompressed) asset: execute(afd). The descriptor is closed after reading.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Cancelable {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor afd = files[0];
        try {
            InputStream in = afd.createInputStream();
            try {
                return TrackMetadata.read(in, afd.getLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the stream's own finally, on every path including failure, so the
            // descriptor is closed once reading ends.
            try {
                afd.close();
            } catch (IOException e) {
                // Already read or failed: nothing left to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
