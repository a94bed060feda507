/*
 * Robolectric tests that drive AudioService through start intents, direct calls and the main
 * looper's fake clock, then check its state and the broadcasts it sends. setUp builds a created
 * service and makes ShadowMediaPlayer report every data source as a 3000 ms track, except the live
 * URL, which gets an endless stream. Helpers build playlists through Playlist.PlaylistExpander,
 * send control actions with an optional track index, and scan the application's recorded
 * broadcasts by action. Time moves only when idle is called, so the tests idle 0 ms before
 * expecting Playing and LENGTH ms to reach a track's end.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev531164.app555936.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every broadcast action and extra key the tests read, as in P + "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev531164.app555936.";
    /**
     * Duration in ms given to every non-live source, so idling this long ends a track.
     */
    private static final int LENGTH = 3000;
    private static final String LIVE = "http://127.0.0.1:8000/live";
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, so each test starts playback by calling onStartCommand
        // itself.
        service = Robolectric.buildService(AudioService.class).create().get();
        // MediaInfo(LENGTH, 0) is a 3000 ms track with no preparation delay; the live URL is
        // matched by comparing DataSource values built from the same Uri.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(app, Uri.parse(LIVE)))
                ? live() : new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    @Test
    public void controlsReachTheServiceAndItsBroadcastsGoOut() {
        service.setPlaylist(playlist("a", "b", "c"));
        send(service.getPlayAction(), 1);
        // The title of index 1 is broadcast as soon as play is handled, before the looper runs.
        assertEquals("b", lastText());
        idle(0);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("b", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // Advancing 1000 ms before pausing is what makes the paused position 1000.
        idle(1000);
        send(service.getPauseAction(), -1);
        assertEquals(1000, lastPosition());
        // Play with no index resumes the paused track at 1000 ms rather than restarting it.
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getPosition());

        send(service.getNextAction(), -1);
        idle(0);
        assertEquals("c", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        idle(0);
        assertEquals("b", service.getCurrentItem().title);

        service.seekTo(2000);
        assertEquals(2000, lastPosition());
        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
        // Resuming from pause adds only Playing, while next and previous each add Preparing then
        // Playing; TRACK_CHANGED fires three times, for b, c and b again.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                states().toString());
        assertEquals(3, count(P + "broadcast.TRACK_CHANGED"));
    }

    @Test
    public void trackEndPlaysTheNextOneAsRepeatAndShuffleSay() {
        Playlist list = playlist("a", "b", "c");
        service.setPlaylist(list);
        // Each round below idles 0 ms to prepare the track and LENGTH ms to end it.
        send(service.getPlayAction(), 0);
        idle(0);
        idle(LENGTH);
        assertEquals("b", service.getCurrentItem().title);

        // With ONE_TRACK, the end of b starts b again.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(0);
        idle(LENGTH);
        assertEquals("b", service.getCurrentItem().title);

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two more track ends under ALL_TRACKS with shuffle; the test expects index 0 and still
        // playing afterwards, so the list does not stop at its end.
        idle(0);
        idle(LENGTH);
        idle(0);
        idle(LENGTH);
        idle(0);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(list.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void lastTrackWithRepeatOffStops() {
        service.setPlaylist(playlist("a", "b"));
        // Index 1 is the last of two tracks, so its end must stop playback in the service and in
        // the playlist's playerState.
        send(service.getPlayAction(), 1);
        idle(0);
        idle(LENGTH);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(PlaybackState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void streamPlaysAndItsNowPlayingTextIsBroadcast() {
        service.setPlaylist(single("stream", LIVE, "Station"));
        send(service.getPlayAction(), 0);
        idle(0);
        assertEquals("Station", lastText());
        assertTrue(service.isStreaming());
        // The live source reports duration -1, which the service passes on, and seeking is then
        // unsupported.
        assertEquals(-1, service.getDuration());
        assertFalse(service.player.isSupported(MediaPlayerController.Capability.SEEK_TO));
    }

    @Test
    public void focusComingBackResumesTheBareUrlThatWasPlaying() {
        service.setPlaylist(playlist("a", "b"));
        // The intent carries a data Uri that is not in the playlist instead of a track index;
        // after a transient loss and a regain, the test expects that same URL playing at 1000 ms.
        service.onStartCommand(new Intent(service.getPlayAction(), Uri.parse("file:///music/bare.mp3"), app,
                AudioService.class), 0, 1);
        idle(0);
        idle(1000);
        service.onFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void unplayableTrackBroadcastsAnErrorAndStops() {
        String missing = "file:///missing.mp3";
        // setDataSource throws for this source, so the service is expected to be Stopped at once,
        // without idling, and to broadcast the formatted error with the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(missing)), new IOException("gone"));
        service.setPlaylist(single("remote", missing, "Missing"));
        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.audio_error_playing, "Missing"),
                last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** Remote tracks named after their titles. */
    private static Playlist playlist(String... titles) {
        // Each title fills both the second and third arrays given to expand, and every item has
        // type "remote".
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "file:///music/" + titles[i] + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander("Test/list", "Test").expand(files, titles, titles, types).getPlaylist();
    }

    private static Playlist single(String type, String file, String title) {
        String[] titles = {title};
        return new Playlist.PlaylistExpander("Test/one", "Test").expand(new String[] {file}, titles, titles,
                new String[] {type}).getPlaylist();
    }

    private static ShadowMediaPlayer.MediaInfo live() {
        // Duration -1 is what the service is expected to report for a stream.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // A live stream has no length and does not end within the test.
        live.scheduleInfoAtOffset(3600000, 0, 0);
        return live;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, so the service acts on its current item.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the given time; 0 runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Broadcasts are read in the order they were sent, so the list is the state history since
        // the service was created.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private Intent last(String action) {
        Intent last = null;
        // Keeps overwriting, so the result is the newest match, or null when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private String lastText() {
        return last(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT");
    }

    private int lastPosition() {
        // -2 marks a missing extra, which differs from the -1 a stopped service reports.
        return last(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -2);
    }
}
