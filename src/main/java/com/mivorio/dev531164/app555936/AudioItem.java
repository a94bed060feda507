package com.mivorio.dev531164.app555936;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable: saved in instance state and handed to services.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in an AudioNNNNNN_track_types array by its lower-case name ("asset",
     * "remote", "stream", "playlist", "feed"). PLAYLIST (an M3U or PLS file) and FEED (an RSS
     * feed) are expandable: the PlaylistManager turns them into the tracks they list.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at an http(s) URL: downloadable into the offline cache. */
        REMOTE,
        /** A live stream (Shoutcast-type server): its info comes from the server's 7.html page. */
        STREAM,
        /** An M3U or PLS playlist file, in the assets or at a URL. */
        PLAYLIST,
        /** An RSS feed whose enclosures are the tracks. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        /**
         * The type named by name; a blank or unknown name is worked out from the file: an http(s)
         * URL ending in .m3u or .pls is a PLAYLIST, one ending in .xml or .rss a FEED, any other
         * URL REMOTE, and a plain file name an ASSET (or PLAYLIST for .m3u and .pls).
         */
        public static TrackType parse(String name, String file) {
            if (name != null) {
                String upper = name.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(upper)) {
                        return type;
                    }
                }
            }
            String path = file == null ? "" : file.trim().toLowerCase(Locale.US);
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            boolean remote = path.startsWith("http://") || path.startsWith("https://");
            if (path.endsWith(".m3u") || path.endsWith(".pls")) {
                return PLAYLIST;
            }
            if (remote) {
                return path.endsWith(".xml") || path.endsWith(".rss") ? FEED : REMOTE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Stream or file URL, or the asset's file name; also the cache key. */
    public String url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe isSameTrack: false when either is null. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** The same track: same URL and type, whatever the titles say. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && equal(url, other.url) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** May be downloaded into the offline cache: a remote file, not a stream or an asset. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The URL is public (a remote file or a stream), so share text may carry it. */
    public boolean shouldShareUrl() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameTrack(other) && equal(title, other.title) && equal(description, other.description)
                && equal(artist, other.artist) && equal(album, other.album) && equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        String url = json.getString("url");
        AudioItem item = new AudioItem(url, json.optString("title", null), json.optString("description", null),
                TrackType.parse(json.optString("type", null), url));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
