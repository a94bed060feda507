package com.mivorio.dev531164.app555936;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HttpURLConnection downloads for FileDownloader.
 */
public class HttpDownloader {
    /** A download is written to the destination path plus this suffix and renamed when complete. */
    static final String TEMP_SUFFIX = ".part";

    private static final int PROGRESS_STEP = 64 * 1024;

    public interface ProgressListener {
        /** Bytes received so far; returns true to cancel the download. */
        boolean onProgress(long progress);

        /** Adds to the number of bytes expected. */
        void addBytes(long delta);
    }

    /**
     * Opens the connection and reads the response status. accept and userAgent may be null. A
     * status outside 2xx throws an IOException naming it.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        final int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            final String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type (without parameters) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the body into destination. The expected length goes to addBytes, the bytes read to
     * onProgress (every PROGRESS_STEP bytes and once at the end). The body is written beside the
     * destination and moved there only when complete and not cancelled, so destination never
     * holds a partial file. A cancelled download returns normally and leaves nothing behind.
     */
    public static void download(HttpURLConnection connection, File destination, ProgressListener listener) throws IOException {
        final File temp = new File(destination.getPath() + TEMP_SUFFIX);
        final long length = connection.getContentLength();
        if (length > 0) {
            listener.addBytes(length);
        }
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            final byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done - reported >= PROGRESS_STEP) {
                    reported = done;
                    if (listener.onProgress(done)) {
                        return;
                    }
                }
            }
            out.close();
            out = null;
            if (listener.onProgress(done)) {
                return;
            }
            if (!temp.renameTo(destination)) {
                throw new IOException("Unable to move " + temp + " to " + destination);
            }
            complete = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The partial file is deleted below.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more is read.
                }
            }
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }
}
