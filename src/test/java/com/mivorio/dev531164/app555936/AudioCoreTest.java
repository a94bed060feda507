/*
 * Checks the audio classes directly, outside any screen: TrackMetadata on two bundled assets,
 * TrackMetadata2.parse on status pages, Playlist.PlaylistExpander against a local HTTP server, and
 * Playlist's index moves. The server serves a .pls playlist or an RSS feed by path and answers 404
 * for missing paths. Each test builds its own input; the expander test always stops its server,
 * even when an assert fails.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the audio core that the screens' tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class AudioCoreTest
{
    @Test
    public void tagsComeFromId3v2ElseId3v1AndTheFrameHeader() throws IOException
    {
        // The given length becomes size and tells read where the last 128 bytes lie.
        TrackMetadata intro = TrackMetadata.read(RuntimeEnvironment.getApplication().getAssets().open("Audio180223/intro.mp3"), 2048);
        assertEquals("Intro Theme|The Mivorio Band|First Light|2019", intro.title + "|" + intro.artist + "|" + intro.album + "|" + intro.year);
        assertEquals(8000, intro.sampleRate);
        // bitrate is stored in bits per second, so an 8 kbps first frame gives 8000; sampleRate is
        // in Hz.
        assertEquals(8000, intro.bitrate);
        TrackMetadata outro = TrackMetadata.read(RuntimeEnvironment.getApplication().getAssets().open("Audio180223/outro.mp3"), 1280);
        // The outro's artist is not compared.
        assertEquals("Outro Theme|Last Light|2020", outro.title + "|" + outro.album + "|" + outro.year);
    }

    @Test
    public void statusPageKeepsCommasOfTheSongTitleAndRejectsOtherPages()
    {
        // Fields run current, status, peak, max, unique, bitrate, title; the split keeps
        // everything after the sixth comma as the title, and &amp; is decoded.
        TrackMetadata2 status = TrackMetadata2.parse("<html><body>3,0,7,50,2,64,Song, with commas &amp; more</body></html>");
        // So 3,0,7,50,2,64 reads as current 3, status 0, peak 7, max 50, unique 2 and 64 kbps,
        // printed here in another order.
        assertEquals("0 3 2 7 50 64", status.online + " " + status.currentListeners + " " + status.uniqueListeners + " "
                + status.peakListeners + " " + status.maxListeners + " " + status.bitrate);
        assertEquals("Song, with commas & more", status.getSongTitle());
        try
        {
            // A body with one field instead of seven is rejected.
            TrackMetadata2.parse("<html><body>Not found</body></html>");
            // AssertionError is not an IllegalArgumentException, so the catch below does not hide
            // it.
            throw new AssertionError("accepted a page without status");
        }
        catch (IllegalArgumentException expected)
        {
            // The task reports it as ERROR_INVALID_HTML.
        }
    }

    @Test
    public void expandingReadsPlsAndFeedsAndFailsOnAMissingEntry() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                // The .pls lists a live URL with length -1 and a relative song.mp3; any other path
                // gets a feed with one item that has an enclosure and one that has none.
                String body = path.endsWith(".pls")
                        ? "[playlist]\nFile1=http://radio.example/live\nTitle1=Live\nLength1=-1\nFile2=song.mp3\nNumberOfEntries=2\n"
                        : "<rss><channel><title>Show</title><item><title>Episode 1</title><description>First</description>"
                        + "<enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>No audio</title></item></channel></rss>";
                byte[] bytes = body.getBytes("UTF-8");
                // Any path containing "missing" answers 404.
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Four parallel arrays (URIs, titles, descriptions, types), one entry each for the
            // .pls, the feed and a local file.
            Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "List")
                    .expand(new String[] {base + "a.pls", base + "feed.xml", "local.mp3"}, new String[] {"A", "F", "Local"},
                            new String[] {"", "", ""}, new String[] {"playlist", "feed", "asset"}).getPlaylist();
            // Three entries give four rows; the .pls supplies the first two and the feed's item
            // comes third.
            assertEquals(4, playlist.size());
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).type);
            // The relative entry is resolved against the .pls's base URL.
            assertEquals(base + "song.mp3", playlist.getUri(1));
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
            assertEquals("Episode 1|First|" + base + "ep1.mp3", playlist.getItem(2).title + "|" + playlist.getItem(2).description + "|" + playlist.getUri(2));
            // The folder is the key up to its slash.
            assertEquals("Audio1", playlist.folder);

            // One entry that fails with 404 makes the whole result null, though the local entry is
            // fine.
            assertNull(new Playlist.PlaylistExpander("Audio1/list", "List").expand(new String[] {"local.mp3", base + "missing.m3u"},
                    new String[] {"", ""}, new String[] {"", ""}, new String[] {"", "playlist"}).getPlaylist());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void advanceFollowsTheReasonAndRepeatMode()
    {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.key = "Audio180223/playlist_555936_531164_180223";
        Playlist playlist = builder.withTracks(RuntimeEnvironment.getApplication(), R.array.Audio180223_track_files,
                R.array.Audio180223_track_titles, R.array.Audio180223_track_descriptions, R.array.Audio180223_track_types).build();
        int last = playlist.size() - 1;
        playlist.setCurrentIndex(last);
        // At the last track, an ended track under the default repeat mode leaves no current track
        // (-1).
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(last);
        // A manual advance from the last track wraps to the first.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // previous from the first wraps to the last.
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // ONE_TRACK keeps the same index when the track ends.
        assertEquals(last, playlist.getCurrentIndex());
        AudioItem current = playlist.getCurrentItem();
        // Shuffling keeps the current item current.
        playlist.shuffle();
        assertEquals(current, playlist.getCurrentItem());
    }
}
