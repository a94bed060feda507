/*
 * Drives AudioCacheService and the services it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) under Robolectric, against a local HTTP server on the loopback address. Each
 * test sends the cache an intent or a call, then takes the next started-service intent from the
 * shadow application and runs it by hand. It then idles the main looper so broadcasts and listener
 * calls arrive. The server returns one fixed 150,000-byte body. Paths starting with /broken answer
 * 500, and /slow pauses after 1,000 bytes until the release latch opens.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev531164.app555936.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action and extra name in these tests begins with.
     */
    private static final String P = "com.mivorio.dev531164.app555936.";
    /**
     * The one body served for every good path: 150,000 bytes, all set to 7 in setUp, so file
     * content and byte counts can be compared exactly.
     */
    private final byte[] body = new byte[150000];
    /**
     * Holds a /slow response after its first bytes; tearDown also counts it down, so a held
     * handler never outlives its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free loopback port, which url() reads back; backlog 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor, so a /slow request waiting on the latch does not stall other requests
        // to the same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/broken")) {
                // Length -1 sends the 500 with no body at all.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed Content-Length gives the downloader a known total, which the first test
            // checks against TOTAL_BYTES.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow stops after the first bytes until the test releases it.
                int first = path.startsWith("/slow") ? 1000 : 0;
                out.write(body, 0, first);
                out.flush();
                if (first > 0) {
                    // Waits at most 10 seconds; if never released, the rest is written anyway
                    // after the timeout.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a held /slow response first, since stop(0) does not wait for running exchanges.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent cacheIntent(String action, String uri) {
        // Explicit intent: action name, no data, aimed at AudioCacheService; the URI travels in
        // the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", uri);
    }

    /** The next service the app started, passed through a Parcel as the system passes it. */
    private Intent next(Class<?> service) {
        // Removes and returns the oldest started-service intent, or null when none is left, which
        // the storage check at the end relies on.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds before reading back; without it the read would start at the end of what was
        // written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Fails with an index error when no broadcast with that action was sent.
     */
    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        return found.get(found.size() - 1);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which is how queued broadcasts and listener
        // calls reach the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper between checks so results
     * posted from worker threads arrive.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** A DOWNLOAD intent, and the FileDownloader run it starts. */
    private void download(AudioCacheService cache, String uri) {
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // onHandleIntent is called directly, so the whole download runs on the test thread before
        // idle() delivers its broadcasts.
        Robolectric.setupService(FileDownloader.class).onHandleIntent(next(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadIntentFetchesTrackToCachePath() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        List<CacheState> heard = new ArrayList<>();
        cache.setListener((itemUri, status) -> heard.add(status));
        String uri = url("/track.mp3");

        download(cache, uri);

        // The listener sees exactly these three states, in this order.
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), heard);
        assertEquals(CacheState.DOWNLOADED.name(), last(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        // The last progress report counts every byte, out of a known total of 150,000.
        assertEquals(body.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        String path = last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The DOWNLOADED broadcast and getPath agree, and the file sits under the cache directory.
        assertEquals(path, cache.getPath(uri));
        assertTrue(path.startsWith(cache.getCachePath()));
        assertTrue(cache.getItem(uri).cached);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cacheIndexIsSavedAndLoadedAgain() {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        // The first queueSave starts only a loader, since nothing is loaded yet that could be
        // saved.
        cache.queueSave("A_cache.dat");
        // Nothing saved yet: A loads empty.
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));
        idle();
        // Set while A is loaded, so the entry belongs to A.
        cache.setPath("u", "/cache/u.mp3");
        cache.setCached("u", true);
        cache.setStatus("u", CacheState.DOWNLOADED);

        // Switching files saves A, then loads B; switching back saves B, then loads A.
        for (String file : new String[] {"B_cache.dat", "A_cache.dat"}) {
            cache.queueSave(file);
            Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(next(AudioCacheSaver.class));
            idle();
            Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(next(AudioCacheLoader.class));
            idle();
            // Each pass starts a saver for the current file, then a loader for the new one: the
            // entry is gone after loading B and back after loading A.
            assertEquals(file.equals("A_cache.dat"), cache.contains("u"));
        }
        // All three values survive a save and a load.
        assertTrue(cache.isCached("u"));
        assertEquals("/cache/u.mp3", cache.getPath("u"));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus("u"));
    }

    @Test
    public void deleteRemovesFileAndStatus() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url("/track.mp3");
        download(cache, uri);
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());

        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        // Waits for the DELETED broadcast instead of idling once.
        waitFor(() -> !broadcasts(P + "AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // A deleted track goes back to READY, not to NONE.
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url("/slow.mp3");
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // Unlike download(), this uses the service's own start path, so the request runs on the
        // IntentService worker thread and can block on the /slow latch while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // DOWNLOADING shows the first 1,000 bytes have arrived and the worker is now held.
        waitFor(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);

        // The cancel starts a second FileDownloader intent, delivered as start 2 to the same
        // running service.
        cache.cancelDownload(uri);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Lets the held response finish, so the worker can take the queued cancel.
        release.countDown();
        // Idling the worker's own looper runs the queued cancel intent there.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                shadowOf(looper).idle();
            }
        }
        idle();

        // A cancel ends as CANCELLED with no ERROR broadcast, and leaves neither the final nor the
        // temp file.
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertTrue(broadcasts(P + "FileDownloader.broadcast.ERROR").isEmpty());
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void serverErrorAndMissingStorageEndAsTheCodeSays() {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url("/broken.mp3");
        download(cache, uri);
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        Intent error = last(P + "AudioCache.broadcast.ERROR");
        // The 500 status leads the message, and the FILE extra names the URI that failed.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 500"));
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));

        // With storage removed, DOWNLOAD is refused before any service starts, and the URI is
        // never even queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String other = url("/track.mp3");
        cache.onStartCommand(cacheIntent("DOWNLOAD", other), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.NONE, cache.getStatus(other));
    }
}
