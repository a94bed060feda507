package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, with the current position and the shuffle and repeat modes.
 * Screens build it from their four resource arrays with a PlaylistExpander; lists with expandable
 * entries (playlist files, feeds) are expanded by the screen's PlaylistManager and kept as JSON by
 * a PlaylistLoader. Not thread-safe: one thread at a time.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** When the PlaylistManager expands the list: AUTOMATIC, whenever no fresh saved copy exists. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL), or the current track ended (TRACK_ENDED). */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random random = new Random();

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Asset folder of the ASSET tracks: assets are opened as folder + "/" + url. */
    public String folder;
    /** Key, e.g. "Audio180223/playlist_555936_531164_180223": the same id is the same playlist. */
    public String id;
    public String title;
    /** Playlist properties that expanding carries over from the shell playlist. */
    public String description;
    public String author;
    public String imageUrl;
    public String status;
    /** The owning screen's class name. */
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Told when the tracks change order, so the rows that show them are redrawn. */
    Runnable reorderListener;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current position, or -1 when none is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a position; an invalid one clears the selection. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Steps back one track, from the first (or from none) to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Steps forward. MANUAL goes from the last track to the first. TRACK_ENDED follows the repeat
     * mode: ONE_TRACK stays, ALL_TRACKS goes round (in a new order when shuffling), OFF ends with
     * no current track after the last.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            if (reason == AdvanceReason.TRACK_ENDED && shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
        if (reorderListener != null) {
            reorderListener.run();
        }
    }

    /** Position of an equal item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Position of the first item with this URL, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** URL (cache key) of the item at a position, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The same playlist, perhaps another instance or order: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before they compare their list with the service's. Playlists need no
     * preparation to be compared, so it does nothing.
     */
    public static void beginComparison() {
    }

    /**
     * True when the resource track list has an expandable entry (a playlist file or a feed), so
     * its screen hands it to the PlaylistManager instead of building it directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("description", description).put("author", author).put("imageUrl", imageUrl)
                .put("status", status).put("className", className).put("expandMode", expandMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.status = json.optString("status", null);
        playlist.className = json.optString("className", null);
        try {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown mode: " + e.getMessage());
        }
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Makes playlists. A screen uses it as a builder: new PlaylistExpander(context), set key,
     * className and the modes, withTracks(...) for a list that is not expandable, then build().
     * A PlaylistManager uses it to expand: new PlaylistExpander(id, title), the carried
     * properties, expand(...) with the resource arrays, then getPlaylist().
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String key;
        public String title;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String status;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A builder for a screen's own list. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for the shell playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four parallel string arrays, as they stand (nothing is
         * expanded).
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Turns the entries into tracks, on the calling thread: a PLAYLIST or FEED entry is
         * fetched from its URL and replaced by the tracks it lists, any other entry is kept. A
         * failing fetch ends the expansion with no playlist; so does cancel().
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                    if (!type.isExpandable()) {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    } else {
                        String text = fetch(files[i]);
                        if (type == AudioItem.TrackType.FEED) {
                            readFeed(text, files[i]);
                        } else {
                            readPlaylistFile(text, files[i], at(descriptions, i));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist of what is set so far. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            if (key != null && key.indexOf('/') > 0) {
                playlist.folder = key.substring(0, key.indexOf('/'));
            }
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.status = status;
            playlist.items.addAll(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** The expanded playlist, or null when the expansion failed, was cancelled or never ran. */
        public Playlist getPlaylist() {
            return started && !running && !failed && !cancelled ? build() : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but expand has not started. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        private String fetch(String address) throws IOException {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + address);
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    return new String(readAll(in, 1 << 20), charset(connection.getContentType()));
                } finally {
                    in.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private static String charset(String contentType) {
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        return part.substring(8).replace("\"", "").trim();
                    }
                }
            }
            return "UTF-8";
        }

        /**
         * M3U ("#EXTINF:seconds,title" before each entry) or PLS ("FileN=", "TitleN=", "LengthN=").
         * A length of -1 marks a live stream. Entries relative to the playlist's URL are resolved
         * against it.
         */
        private void readPlaylistFile(String text, String base, String description) throws IOException {
            String[] lines = text.split("\r\n|\r|\n");
            boolean pls = false;
            for (String line : lines) {
                if (line.trim().equalsIgnoreCase("[playlist]")) {
                    pls = true;
                }
            }
            int added = 0;
            if (pls) {
                List<String[]> entries = new ArrayList<String[]>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String name = line.substring(0, eq).trim().toLowerCase();
                    String value = line.substring(eq + 1).trim();
                    String[] fields = {"file", "title", "length"};
                    for (int f = 0; f < fields.length; f++) {
                        if (name.startsWith(fields[f]) && name.length() > fields[f].length()) {
                            try {
                                int n = Integer.parseInt(name.substring(fields[f].length()));
                                while (entries.size() < n) {
                                    entries.add(new String[3]);
                                }
                                if (n > 0) {
                                    entries.get(n - 1)[f] = value;
                                }
                            } catch (NumberFormatException e) {
                                // Not a numbered entry line (such as NumberOfEntries).
                            }
                        }
                    }
                }
                for (String[] entry : entries) {
                    if (entry[0] != null) {
                        addEntry(base, entry[0], entry[1], "-1".equals(entry[2]), description);
                        added++;
                    }
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        live = length.startsWith("-1");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addEntry(base, line, entryTitle, live, description);
                        added++;
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            if (added == 0) {
                throw new IOException("No entries in playlist " + base);
            }
        }

        private void addEntry(String base, String location, String entryTitle, boolean live, String description)
                throws IOException {
            String url = new URL(new URL(base), location).toString();
            AudioItem.TrackType type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.parse(null, url);
            tracks.add(new AudioItem(url, entryTitle == null || entryTitle.length() == 0 ? fileName(url) : entryTitle,
                    description, type));
        }

        private static String fileName(String url) {
            String path = url;
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** RSS: each item with an enclosure is a track, titled and described by the item. */
        private void readFeed(String text, String base) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            int added = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    } else if (inItem && "title".equals(name)) {
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null) {
                        String url = new URL(new URL(base), enclosure).toString();
                        tracks.add(new AudioItem(url, itemTitle == null ? fileName(url) : itemTitle, itemDescription,
                                AudioItem.TrackType.REMOTE));
                        added++;
                    }
                }
            }
            if (added == 0) {
                throw new IOException("No enclosures in feed " + base);
            }
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's private files: save(...) with the playlist
     * given to the constructor, or load(...) then getPlaylist(...).
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none; IOException when it cannot
         * be read or is damaged (the state is then FAILED). A cancelled load reads nothing.
         */
        public void load(Context context, String file) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(file);
                String text;
                try {
                    text = new String(readAll(in, Integer.MAX_VALUE), "UTF-8");
                } finally {
                    in.close();
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Damaged playlist file " + file + ": " + e.getMessage());
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist, replacing the file only once it is written whole. */
        public void save(Context context, String file) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoadState.RUNNING;
            File target = new File(context.getFilesDir(), file);
            File temp = new File(context.getFilesDir(), file + ".tmp");
            try {
                long now = System.currentTimeMillis();
                byte[] data = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot replace " + target);
                }
                timestamp = now;
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist: " + e.getMessage());
            } catch (IOException e) {
                state = LoadState.FAILED;
                temp.delete();
                throw e;
            }
        }

        /** The loaded (or given) playlist; null when nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (out.size() > limit) {
                throw new IOException("More than " + limit + " bytes");
            }
        }
        return out.toByteArray();
    }
}
