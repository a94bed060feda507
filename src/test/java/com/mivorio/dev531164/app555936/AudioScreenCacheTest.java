/*
 * Runs once for each screen that ScreenList.named("Audio") returns, building it by class name
 * under the package prefix. setUp binds one AudioService and one AudioCacheService and keeps them.
 * runServices hands start intents to those same instances, while IntentServices are built and run
 * on the test thread. Row text is read by laying the RecyclerView out 480 px wide. Tests skip
 * through assumeTrue when no row is downloadable. Waits for background work poll every 10 ms for
 * up to 10 seconds, idling the main looper between checks.
 */
package com.mivorio.dev531164.app555936;

import static com.mivorio.dev531164.app555936.AudioScreensTest.chooseFromRowMenu;
import static com.mivorio.dev531164.app555936.AudioScreensTest.idle;
import static com.mivorio.dev531164.app555936.AudioScreensTest.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline cache on every audio screen of activity_000_classes, as a person uses it: the row
 * menu of a downloadable track downloads, cancels and deletes it through the screen's bound
 * AudioCacheService, the row shows how it goes, and a downloaded track plays from its file.
 * Started services run as the system would run them; the local server of AudioScreensTest serves
 * the tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest
{
    /**
     * "{0}" names each run after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return ScreenList.named("Audio");
    }

    private static final String P = "com.mivorio.dev531164.app555936.";
    private final String screen;
    /**
     * Shared with AudioScreensTest's server: hold pauses responses and fails makes them fail, as
     * the last tests use them.
     */
    private final AudioScreensTest.Web web = new AudioScreensTest.Web();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Every data source the shadow media player is given, in order.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();

    public AudioScreenCacheTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records each source and reports 65,000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(65000, 0);
        });
        server = AudioScreensTest.serve(web);
        // The binding happens here once; start intents found later go to these same instances.
        audio = (AudioService) AudioScreensTest.bindTo(new Intent(P + "audio.action.START", null, app(), AudioService.class));
        cache = (AudioCacheService) AudioScreensTest.bindTo(new Intent(app(), AudioCacheService.class));
    }

    @After
    public void tearDown()
    {
        if (web.hold != null)
        {
            // A held response is let go so the server can stop.
            web.hold.countDown();
        }
        AudioScreensTest.stopServing(server);
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen, opened with its started services run. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open() throws Exception
    {
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(P + screen)).setup();
        runServices();
        return controller;
    }

    /**
     * Hands every started service intent on, as the system would: IntentServices (playlist
     * manager, cache loader and saver, downloader) run it here, the bound services get it.
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception
    {
        idle();
        // Takes started intents until none is left, idling after each so intents started along the
        // way are taken too.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle())
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type == AudioCacheService.class && intent.getAction() != null) // not a binding
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                // handleIntent runs the intent synchronously on the test thread.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            }
        }
    }

    /** The first downloadable row of the screen, or -1 (the test then does not apply). */
    private static int downloadable(Activity activity)
    {
        PlaylistAdapter rows = (PlaylistAdapter) list(activity).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++)
        {
            // The first row whose item reports isDownloadable wins.
            if (rows.getItem(i).isDownloadable())
            {
                return i;
            }
        }
        return -1;
    }

    private static AudioItem item(Activity activity, int position)
    {
        return ((PlaylistAdapter) list(activity).getAdapter()).getItem(position);
    }

    /** The status text the row shows, laid out as on a phone screen. */
    private static String rowStatus(Activity activity, int position)
    {
        // Laid out, scrolled, then laid out again: a row has a view holder only once laid out on
        // screen, else findViewHolderForAdapterPosition returns null.
        RecyclerView rows = layOut(activity, 800);
        rows.scrollToPosition(position);
        layOut(activity, 800);
        TextView status = (TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_status);
        // A hidden status view counts as an empty string.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static RecyclerView layOut(Activity activity, int height)
    {
        RecyclerView rows = list(activity);
        // Exactly 480 px wide and the given height, so how many rows show depends only on the
        // height.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, height);
        return rows;
    }

    private static String string(int id, Object... args)
    {
        return app().getString(id, args);
    }

    private byte[] served(AudioItem item) throws Exception
    {
        // The expected bytes come from the /web resource at the URL's path, read with no size
        // limit.
        return Playlist.readAll(getClass().getResourceAsStream("/web" + Uri.parse(item.url).getPath()), Integer.MAX_VALUE);
    }

    /** Downloads the row from its menu: the row texts seen after each status change and progress report. */
    private List<String> download(final Activity activity, final int position) throws Exception
    {
        final List<String> seen = new ArrayList<String>();
        IntentFilter reports = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        reports.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches only if the filter holds all of its categories, so this also admits
        // reports sent with CATEGORY_DEFAULT.
        reports.addCategory(Intent.CATEGORY_DEFAULT);
        activity.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reads the row as it stands when each report arrives.
                seen.add(rowStatus(activity, position));
            }
        }, reports);
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_download);
        // The menu choice must start FileDownloader, which then runs on the test thread; idle()
        // delivers its reports.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        Robolectric.setupService(FileDownloader.class).onHandleIntent(intent);
        idle();
        return seen;
    }

    @Test
    public void downloadFromTheRowMenuShowsOnTheRowLandsInTheCacheAndIsKept() throws Exception
    {
        ActivityController<Activity> controller = open();
        Activity activity = controller.get();
        int position = downloadable(activity);
        // Screens with no downloadable row skip this test.
        assumeTrue(position >= 0);
        AudioItem track = item(activity, position);

        List<String> seen = download(activity, position);
        // The first report shows queued, some report shows 100 percent, and the last shows
        // downloaded.
        assertEquals(string(R.string.audio_row_queued), seen.get(0));
        assertTrue(seen.toString(), seen.contains(string(R.string.audio_row_downloading_percent, 100)));
        assertEquals(string(R.string.audio_row_downloaded), seen.get(seen.size() - 1));
        File file = new File(cache.getPath(track.url));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        // The cached file matches the served bytes exactly.
        assertArrayEquals(served(track), Files.readAllBytes(file.toPath()));

        // Home and back: the cache service lives on, and the screen keeps its downloads.
        controller.pause().stop().start().resume();
        // Handles whatever the screen started while coming back.
        runServices();
        assertEquals(string(R.string.audio_row_downloaded), rowStatus(activity, position));

        // The system ends the cache service once the screen has gone; it saves the index, and the
        // next one loads it when the screen comes back.
        controller.pause().stop().destroy();
        // onDestroy is called by hand; runServices then runs the services it starts.
        cache.onDestroy();
        runServices();
        // A fresh bound instance, so the entry can only come from the saved index.
        cache = (AudioCacheService) AudioScreensTest.bindTo(new Intent(app(), AudioCacheService.class));
        activity = open().get();
        // The new service knows the track as cached, and the row shows it.
        assertTrue(cache.isCached(track.url));
        assertEquals(string(R.string.audio_row_downloaded), rowStatus(activity, position));
    }

    @Test
    public void comingBackClearsTheCachedMarkOfAFileThatIsGone() throws Exception
    {
        ActivityController<Activity> controller = open();
        Activity activity = controller.get();
        int position = downloadable(activity);
        assumeTrue(position >= 0);
        AudioItem track = item(activity, position);
        download(activity, position);
        // The file is removed behind the cache's back.
        assertTrue(new File(cache.getPath(track.url)).delete());

        // The screen's cache sync runs once the cache service is connected again.
        controller.pause().stop().start();
        // Polls until the cached mark is cleared.
        for (long end = System.currentTimeMillis() + 10000; cache.isCached(track.url); Thread.sleep(10))
        {
            assertTrue("still marked cached", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void downloadedTrackPlaysFromItsFileAndDeleteRemovesIt() throws Exception
    {
        Activity activity = open().get();
        int position = downloadable(activity);
        assumeTrue(position >= 0);
        AudioItem track = item(activity, position);
        download(activity, position);
        File file = new File(cache.getPath(track.url));

        // Lays the list out so the row's view holder exists to click.
        rowStatus(activity, position);
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
        // The player got the cached file's URI rather than the remote URL.
        assertEquals(DataSource.toDataSource(app(), Uri.fromFile(file)), played.get(played.size() - 1));
        assertTrue(audio.isPlaying());
        // Playing from the file does not count as streaming.
        assertFalse(audio.isStreaming());

        chooseFromRowMenu(activity, position, R.string.audio_context_menu_delete_download);
        // Waits until the file is gone and the cached mark is cleared.
        for (long end = System.currentTimeMillis() + 10000; file.exists() || cache.isCached(track.url); Thread.sleep(10))
        {
            assertTrue("not deleted", System.currentTimeMillis() < end);
            idle();
        }
        // Playback is stopped before the row is read; the row then shows no status.
        shadowOf(activity).clickMenuItem(R.id.stop);
        runServices();
        assertEquals("", rowStatus(activity, position));
    }

    @Test
    public void missingStorageCancelAndServerErrorEndAsTheCodeSays() throws Exception
    {
        Activity activity = open().get();
        int position = downloadable(activity);
        assumeTrue(position >= 0);
        AudioItem track = item(activity, position);

        // No storage: nothing starts, the row stays as it was.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_download);
        // No service starts and the row stays blank.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("", rowStatus(activity, position));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The server stops halfway; the row's menu cancels the running download.
        web.hold = new CountDownLatch(1);
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_download);
        // Started through the service's own path, so the download runs on the FileDownloader
        // worker thread and blocks on the held response.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the row reads plain downloading, a sign the transfer has begun.
        for (long end = System.currentTimeMillis() + 10000; !rowStatus(activity, position).equals(string(R.string.audio_row_downloading)); Thread.sleep(10))
        {
            assertTrue("not downloading", System.currentTimeMillis() < end);
            idle();
        }
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_cancel_download);
        // The cancel starts a second FileDownloader intent, delivered as start 2 to the running
        // service.
        downloader.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        // Releases the response so the worker can take the queued cancel.
        web.hold.countDown();
        // Idles the worker's own looper so the cancel intent runs there.
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper.getThread().getName().equals("IntentService[FileDownloader]"))
            {
                shadowOf(looper).idle();
            }
        }
        idle();
        // The row shows cancelled, and no final or temp file is left.
        assertEquals(string(R.string.audio_row_download_cancelled), rowStatus(activity, position));
        assertFalse(new File(cache.getPath(track.url)).exists());
        assertFalse(new File(cache.getTempPath(track.url)).exists());

        // The server answers with an error: the row says so, the cache broadcasts the message.
        web.hold = null;
        // With hold cleared responses no longer pause; fails makes the server answer with an
        // error, 404 as the message check shows.
        web.fails = true;
        // Clears older broadcasts so only this attempt's are searched.
        shadowOf(app()).clearBroadcastIntents();
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_download);
        runServices();
        assertEquals(string(R.string.audio_row_download_failed), rowStatus(activity, position));
        Intent error = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents())
        {
            // Keeps the last ERROR broadcast sent.
            error = (P + "AudioCache.broadcast.ERROR").equals(sent.getAction()) ? sent : error;
        }
        assertNotNull(error);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(track.url, error.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void goToTheCurrentTrackScrollsTheListToThePlayingRow() throws Exception
    {
        Activity activity = open().get();
        RecyclerView rows = layOut(activity, 800);
        // Scrolls to the last row and clicks it to play that track.
        int last = rows.getAdapter().getItemCount() - 1;
        rows.scrollToPosition(last);
        layOut(activity, 800);
        rows.findViewHolderForAdapterPosition(last).itemView.performClick();
        runServices();

        // A list one pixel high, scrolled to its top: the playing row is out of sight.
        rows.scrollToPosition(0);
        layOut(activity, 1);
        // Null confirms the playing row is out of sight.
        assertNull(rows.findViewHolderForAdapterPosition(last));
        // The menu item must bring the playing row into view; the next layout then gives it a view
        // holder.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layOut(activity, 1);
        assertNotNull(rows.findViewHolderForAdapterPosition(last));
    }
}
