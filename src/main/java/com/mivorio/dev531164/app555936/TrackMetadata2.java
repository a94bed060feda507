package com.mivorio.dev531164.app555936;

import android.text.Html;

/**
 * The status of a Shoutcast-type stream, as its 7.html page gives it: a body of
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class TrackMetadata2 {
    private static final TrackMetadata2 EMPTY = new TrackMetadata2();

    /** Non-zero while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Kilobits per second. */
    public int bitrate;
    private String songTitle = "";

    /** The placeholder for "no status": one instance, so callers may compare with ==. */
    public static TrackMetadata2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page.
     *
     * @throws IllegalArgumentException when the page does not hold the seven fields
     */
    public static TrackMetadata2 parse(String page) {
        String body = page;
        int start = body.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            body = body.substring(start + 6);
        }
        body = body.replaceAll("(?i)</body>.*", "").replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html status: " + body);
        }
        try {
            TrackMetadata2 metadata = new TrackMetadata2();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
            return metadata;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a 7.html status: " + body, e);
        }
    }
}
