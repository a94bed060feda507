package com.mivorio.dev531164.app555936;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page: execute(streamUrl). The listener
 * gets either onTrackInfoLoaded or onError, on the main thread; a cancelled task calls neither.
 */
public class RemoteTrackInfoTask2 extends AsyncTask<String, Void, TrackMetadata2> implements Cancelable {
    /** The server sent a page that is not a 7.html status. */
    public static final int ERROR_INVALID_HTML = -1;
    /** The server could not be reached or the page not read; worth trying again later. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error instead of the page. */
    public static final int ERROR_HTTP = -3;

    public interface DownloadListener2 {
        void onTrackInfoLoaded(TrackMetadata2 metadata);

        /**
         * No status: url is the stream's URL and code one of ERROR_INVALID_HTML,
         * ERROR_NETWORK and ERROR_HTTP. After -1 and -3 the screens do not ask that URL again.
         */
        void onError(String url, int code);
    }

    private final DownloadListener2 listener;
    private String url;
    private int error;

    public RemoteTrackInfoTask2(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(RemoteTrackInfoTask.TIMEOUT_MILLIS);
            connection.setReadTimeout(RemoteTrackInfoTask.TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    return TrackMetadata2.parse(new String(Playlist.readAll(in, 64 * 1024), "ISO-8859-1"));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            error = ERROR_INVALID_HTML;
        } catch (IOException e) {
            error = ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata2 metadata) {
        if (listener != null) {
            if (metadata != null) {
                listener.onTrackInfoLoaded(metadata);
            } else {
                listener.onError(url, error);
            }
        }
    }
}
