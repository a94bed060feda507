/*
 * Robolectric tests that call SetRingtoneService.onHandleIntent directly with an intent carrying
 * an AudioItem, a folder and a RingtoneManager type, then check the outcome: the default sound
 * URI, the bytes written, the latest toast and the last broadcast. setUp starts a loopback
 * HttpServer that answers every path with the five bytes of sound, and tearDown stops it after
 * each test. The main looper is idled after each call so that work posted to it, such as toasts,
 * has run before the assertions.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and of its result action.
     */
    private static final String P = "com.mivorio.dev531164.app555936.SetRingtoneService.";
    private final byte[] sound = {1, 2, 3, 4, 5};
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body, so the client reads exactly five bytes.
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void setsTheTrackAsTheChosenSound() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the copied track to be inserted at the first media entry; writes to
        // that URI are captured in written so the bytes can be compared with sound.
        Uri entry = Uri.parse(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(entry, written);

        run(item("Bell", "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3", false),
                RingtoneManager.TYPE_NOTIFICATION);

        // The notification default must now point at the new entry, and the last broadcast must
        // report success.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(sound, written.toByteArray());
        assertEquals(P + "RINGTONE_SET", lastBroadcast().getAction());
    }

    @Test
    public void liveStreamEndsInTheScreensMessage() {
        // Port 1 is never served here; the test only checks that a live stream ends in the refusal
        // message.
        run(item("Station", "http://127.0.0.1:1/live", true), RingtoneManager.TYPE_ALARM);

        // The message is formatted with the label of the type asked for, here the alarm sound.
        String message = app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(message, lastBroadcast().getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE"));
    }

    @Test
    public void serverThatNeverAnswersEndsInTheFailureMessage() throws Exception {
        // The socket accepts connections through its backlog but never reads or answers, so the
        // download can only end by the service's own timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = intent(item("Bell", "http://127.0.0.1:" + silent.getLocalPort() + "/bell.mp3", false),
                    RingtoneManager.TYPE_NOTIFICATION);
            SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
            // Running the copy on its own thread lets the test bound the wait: if it is still
            // alive after 60 s, the assertion fails instead of the test hanging.
            Thread copying = new Thread(() -> service.onHandleIntent(intent));
            copying.start();
            copying.join(60000);
            assertFalse("the copy still waits for the server", copying.isAlive());
        }
        // The toast is posted to the main looper, so it is only shown once the looper is idled
        // after the copy thread ends.
        shadowOf(Looper.getMainLooper()).idle();

        String message = app.getString(R.string.unable_to_set_sound, app.getString(R.string.notification_sound));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private void run(AudioItem item, int type) {
        Intent intent = intent(item, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // The same folder name is passed to every test.
        intent.putExtra(P + "AUDIO_FOLDER", "Audio180223");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        return intent;
    }

    private static AudioItem item(String title, String url, boolean live) {
        // Live items become STREAM tracks and all others REMOTE, with an empty third argument.
        return new AudioItem(url, title, "", live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE);
    }

    private Intent lastBroadcast() {
        // Throws IndexOutOfBoundsException if the service sent no broadcast.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
