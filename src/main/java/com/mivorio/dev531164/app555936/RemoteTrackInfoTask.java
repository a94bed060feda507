/*
 * Fetches a remote track's metadata off the main thread and hands it to the listener in
 * onPostExecute, or null after any IOException. doInBackground makes one full GET, whose stream
 * TrackMetadata.readHead reads before the connection closes, and records the Content-Length as the
 * size. Only when no tags were found does it make a second, ranged request for the tail. open
 * applies the same timeouts and status check to both requests.
 */
package com.mivorio.dev531164.app555936;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1Tag;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a file at a URL: execute(url). The ID3v2 tag and first frame come from the
 * start of the file; without ID3v2 tags, the ID3v1 tag is asked for with a range request for the
 * last 128 bytes.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements Cancelable {
    /**
     * Connect and read timeout in milliseconds for each request; the stream-status task and the
     * ringtone service reuse it.
     */
    static final int TIMEOUT_MILLIS = 15000;

    private final MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            TrackMetadata metadata;
            long length;
            HttpURLConnection connection = open(urls[0], null);
            try {
                // getContentLength is -1 when the server sends no length, which later fails the
                // length check and skips the tail request.
                length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                try {
                    metadata = TrackMetadata.readHead(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            metadata.size = length;
            // Example: a length of 5,000,000 asks for bytes=4999872-, the last 128 bytes. A task
            // cancelled by now skips the second request.
            if (!metadata.hasTags() && length >= ID3v1Tag.TAG_LENGTH && !isCancelled()) {
                HttpURLConnection tail = open(urls[0], "bytes=" + (length - ID3v1Tag.TAG_LENGTH) + "-");
                try {
                    // A server that ignores Range answers 200 with the whole file, so the tail is
                    // parsed only on 206.
                    if (tail.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        InputStream in = tail.getInputStream();
                        try {
                            metadata.readId3v1(TrackMetadata.readFully(in, ID3v1Tag.TAG_LENGTH));
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    tail.disconnect();
                }
            }
            metadata.computeDuration();
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // getResponseCode sends the request; any status but 200 or 206 closes the connection and
        // throws.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
