/*
 * Runs every audio screen, one per parameter, on Robolectric: each test opens the screen through
 * the launcher's navigation menu, then checks its rows, its playlist load, expand and save
 * broadcasts, its row context menu, track info, shuffle and repeat, and playback. Before each
 * test, serve() starts a local HTTP server on a free port, sets it as the JVM's HTTP proxy and
 * binds real AudioService and AudioCacheService instances; stopServing() clears the proxy after
 * each test. Nothing runs queued services by itself: runPlaylistManager() hands started
 * PlaylistManager intents to that manager, and deliver() hands AudioService intents to the bound
 * service. The shared web handler can be switched to fail every request with 404, or to pause each
 * answer halfway.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of every audio screen of activity_000_classes. Remote content (playlists, feeds, tracks,
 * 7.html pages) is served from src/test/resources/web by a local server on a free port, set as the
 * HTTP proxy so the screens' own URLs reach it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest
{
    /**
     * The name pattern puts each row's first element, the screen name handed to the constructor,
     * into the test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each entry's first element is a screen name String, as expandIntent() also reads it.
        return ScreenList.named("Audio");
    }

    private static final String PACKAGE = "com.mivorio.dev531164.app555936";
    /**
     * Prefix of every PlaylistManager extra key: EXTRA + "STATUS" names the status extra of a
     * broadcast.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Prefix for this screen's resource names and classes: res() looks up screen + name, and
     * action() and playlistManager() build names from it.
     */
    private final String screen;
    /**
     * Started by serve() before each test and stopped by stopServing() after it.
     */
    private HttpServer server;
    /**
     * One handler per test instance; tests set its fails flag to make every later request answer
     * 404.
     */
    private final Web web = new Web();

    public AudioScreensTest(String screen)
    {
        this.screen = screen;
    }

    /**
     * Answers with the file of src/test/resources/web at the request's path (any host), or 404
     * while fails is set; while hold is set, an answer stops halfway until hold counts down.
     */
    static class Web implements HttpHandler
    {
        /**
         * Volatile because the test thread sets it while the server's pool threads read it.
         */
        volatile boolean fails;
        /**
         * Null means answers are not paused; a set latch is awaited between the two halves of each
         * body.
         */
        volatile java.util.concurrent.CountDownLatch hold;

        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            // Only the path is used, so a proxied request for any host maps to /web plus its path;
            // with fails set, the stream stays null and the answer is 404.
            InputStream in = fails ? null : getClass().getResourceAsStream("/web" + exchange.getRequestURI().getPath());
            // The body stays empty when the resource is missing or fails is set.
            byte[] body = in == null ? new byte[0] : Playlist.readAll(in, Integer.MAX_VALUE);
            // In the JDK HttpServer a length of -1 means no body at all, while 0 would mean a
            // chunked body of unknown length, so an empty body must be sent as -1.
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            // Sends the first half only: a 1001-byte body goes out as 500 bytes here and 501 after
            // the wait.
            out.write(body, 0, body.length / 2);
            out.flush();
            try
            {
                // await returns false on timeout, which aborts the exchange with an IOException
                // instead of hanging the client.
                if (hold != null && !hold.await(10, java.util.concurrent.TimeUnit.SECONDS))
                {
                    throw new IOException("held too long");
                }
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            // body.length - body.length / 2 takes the extra byte of an odd length, so the two
            // writes always add up to the whole body.
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        }
    }

    @Before
    public void serve() throws IOException
    {
        // The server and proxy must be up before the services are bound and before open() starts
        // any remote loading.
        server = serve(web);
        // The screens bind the real services, as on a device.
        services.add(bindTo(new Intent(PACKAGE + ".audio.action.START", null, app(), AudioService.class)));
        services.add(bindTo(new Intent(app(), AudioCacheService.class)));
    }

    /** A local server on a free port, set as the HTTP proxy so the screens' own URLs reach it. */
    static HttpServer serve(HttpHandler handler) throws IOException
    {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so an answer waiting on hold does not
        // block other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        // HttpURLConnection sends plain http URLs through this proxy, so the screens' URLs reach
        // the local server without being changed.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** The bound services: binders hold them weakly. */
    private final List<android.app.Service> services = new java.util.ArrayList<android.app.Service>();

    /** Creates the service of the intent and has binding that intent hand it over. */
    @SuppressWarnings("unchecked")
    static android.app.Service bindTo(Intent intent)
    {
        try
        {
            // The class comes from the intent's component, which both intents built in serve()
            // set.
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            // The service is created but not started; start intents reach it only through
            // deliver() or onStartCommand calls in the tests.
            android.app.Service service = Robolectric.buildService(type, intent).create().get();
            // Registers the service's own binder for this intent, so a bindService call with it
            // from a screen gets connected to this instance.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            return service;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServing()
    {
        // Runs after every test, even a failed one, so the next test starts with no proxy pointing
        // at a stopped server.
        stopServing(server);
    }

    static void stopServing(HttpServer server)
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private int res(String type, String name)
    {
        // getIdentifier returns 0 when the resource does not exist, which the callers treat as the
        // screen lacking that resource.
        return app().getResources().getIdentifier(screen + name, type, PACKAGE);
    }

    private String[] array(String name)
    {
        return app().getResources().getStringArray(res("array", name));
    }

    private boolean expandable()
    {
        // A screen without a title string skips the test through an assumption rather than failing
        // it.
        assumeTrue(res("string", "_activity_title") != 0);
        return Playlist.isExpandable(app(), res("array", "_track_types"), res("array", "_track_files"));
    }

    private String action(String name)
    {
        // Builds full action names: action("broadcast.ERROR") gives PACKAGE + "." + screen +
        // ".PlaylistManager.broadcast.ERROR".
        return PACKAGE + "." + screen + ".PlaylistManager." + name;
    }

    /** The screen, chosen in the launcher screen's navigation. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open() throws Exception
    {
        assumeTrue(res("string", "_activity_title") != 0);
        // setupActivity takes the launcher through create, start and resume so its menu can be
        // built.
        Html53255 launcher = Robolectric.setupActivity(Html53255.class);
        Menu menu = new RoboMenu(launcher);
        // The navigation menu is filled into a RoboMenu so its items can be looked up by id.
        launcher.onCreateOptionsMenu(menu);
        String[] classes = launcher.getActivityClasses();
        int index = java.util.Arrays.asList(classes).indexOf(PACKAGE + "." + screen);
        // The menu item id for a screen is Menu.FIRST plus the position of its class name in
        // getActivityClasses(); selecting it must be handled and must start an activity.
        assertTrue(launcher.onOptionsItemSelected(menu.findItem(Menu.FIRST + index)));
        // Robolectric only records the started intent, so the screen is built here from that
        // intent's component and extras.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Runs the loads and expansions the screen queued while being created, so its list is
        // filled before the controller is returned.
        runPlaylistManager(screen);
        return controller;
    }

    /** Runs the started PlaylistManager intents, as its worker would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runPlaylistManager(String screen) throws Exception
    {
        Class<IntentService> pm = (Class<IntentService>) Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        // Idles first so that work posted while the screen was created gets to start its services.
        idle();
        // Each handled intent can send broadcasts that start more services, so the looper is idled
        // after each and the queue is drained until it is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle())
        {
            // Intents with no component or for any other service, such as the AudioService, are
            // taken off the queue and dropped here.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(pm.getName()))
            {
                // handleIntent runs the manager's intent handling on the test thread, so its
                // broadcasts and files exist once this returns.
                Robolectric.buildIntentService(pm, intent).create().handleIntent();
            }
        }
    }

    static void idle()
    {
        // Runs every task already due on the main looper, including delivery of the broadcasts
        // queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Activity activity)
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private Intent lastBroadcast(String name)
    {
        // The list holds every broadcast since the last clearBroadcastIntents(), so scanning from
        // the end finds the newest of an action.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (action(name).equals(sent.get(i).getAction()))
            {
                return sent.get(i);
            }
        }
        // Null when no broadcast with that action was sent since the last clear.
        return null;
    }

    private String status(Intent broadcast)
    {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void opensFromNavigationWithTitleAndOneRowPerTrack() throws Exception
    {
        Activity activity = open().get();
        assertEquals(app().getString(res("string", "_activity_title")), activity.getTitle().toString());
        int tracks = array("_track_files").length;
        // For an expandable screen the rows are the expanded tracks, so the expected count comes
        // from expanding the same four arrays here rather than from the raw file array.
        if (expandable())
        {
            Playlist expanded = new Playlist.PlaylistExpander("id", "title").expand(array("_track_files"),
                    array("_track_titles"), array("_track_descriptions"), array("_track_types")).getPlaylist();
            tracks = expanded.size();
        }
        assertEquals(tracks, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void expandableListIsLoadedExpandedSavedAndRefreshed() throws Exception
    {
        // Only screens whose track list can be expanded take part.
        assumeTrue(expandable());
        // The name the manager saves the expanded playlist under for this screen.
        String file = screen + "_playlist.json";
        Activity activity = open().get();
        // On the first opening no file is saved yet, so loading reports NOT_FOUND and the screen
        // goes on to expand and save.
        assertEquals("NOT_FOUND", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_SAVED"));
        assertTrue(new File(activity.getFilesDir(), file).exists());
        int rows = list(activity).getAdapter().getItemCount();

        // Cleared so the assertions that follow see only the broadcasts of the refresh.
        shadowOf(app()).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runPlaylistManager(screen);
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));

        shadowOf(app()).clearBroadcastIntents();
        // The reopened screen now loads the saved file, and must show as many rows as the expanded
        // list did.
        Activity reopened = open().get();
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_LOADED"));
        assertEquals(rows, list(reopened).getAdapter().getItemCount());

        // Leaves only a truncated JSON object in the saved file, so the next load fails with
        // ERROR_LOADING and the screen expands again.
        FileOutputStream damaged = new FileOutputStream(new File(activity.getFilesDir(), file));
        damaged.write("{\"timestamp\":".getBytes("UTF-8"));
        damaged.close();
        shadowOf(app()).clearBroadcastIntents();
        open();
        assertEquals("ERROR_LOADING", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));
    }

    /** Long-presses the row of position and chooses the context menu entry with that title. */
    static void chooseFromRowMenu(Activity activity, int position, int titleRes)
    {
        RecyclerView list = list(activity);
        // The row must be scrolled into range and laid out at a fixed 480 by 800 size, or
        // findViewHolderForAdapterPosition has no holder to return.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The long press must be handled; idling lets the context menu dialog show.
        assertTrue(row.performLongClick());
        idle();
        // The context menu is expected as an AlertDialog whose entries are in a ListView.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleRes);
        ListAdapter adapter = entries.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Entries are matched by the text of their item, so the title resource must equal an
            // entry exactly.
            if (title.equals(adapter.getItem(i).toString()))
            {
                shadowOf(entries).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No " + title + " in the context menu of row " + position);
    }

    @Test
    public void shareFromTheRowMenuAndTheActionBar() throws Exception
    {
        Activity activity = open().get();
        // Row 0 is shared first, then the whole screen from the action bar.
        chooseFromRowMenu(activity, 0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        AudioItem first = ((PlaylistAdapter) list(activity).getAdapter()).getItem(0);
        // The text is also the failure message, so a mismatch shows what was shared.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains(first.title));
        shadowOf(activity).clickMenuItem(R.id.share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // listening_to formatted with an empty argument gives the fixed text before the argument,
        // which the action bar share must start with.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, "")));
    }

    /**
     * Waits until the track-info dialog shows a field with the expected text (an empty expected
     * text: the field is hidden or empty), or, when toastWill, a toast.
     */
    private static void awaitTrackInfo(int field, String expected, boolean toastWill) throws InterruptedException
    {
        // Keeps the last text read so the failure message can show what the field held.
        String seen = null;
        // Polls every 20 ms for up to 10 seconds, idling each time, since track info can arrive
        // from other threads and be posted to the main looper later.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A field not found in the latest dialog counts as not yet shown.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(field) != null)
            {
                seen = shown(dialog, field);
                // An empty expected text needs an empty or hidden field; any other expected text
                // only has to be contained in it.
                if (expected.length() == 0 ? seen.length() == 0 : seen.contains(expected))
                {
                    return;
                }
            }
            // With toastWill, any toast ends the wait instead of the field.
            if (toastWill && ShadowToast.getLatestToast() != null)
            {
                return;
            }
        }
        throw new AssertionError("Track info shows \"" + seen + "\", not \"" + expected + "\"");
    }

    private static String shown(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden or gone view reads as empty, so "" matches both cases.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private int first(PlaylistAdapter adapter, AudioItem.TrackType type)
    {
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            if (adapter.getItem(i).type == type)
            {
                return i;
            }
        }
        // -1 when the adapter has no track of that type.
        return -1;
    }

    /**
     * Opens the screen and asks for the track info of its first track of a type, from the row's
     * context menu: that track, or null when the list has none.
     */
    private AudioItem askTrackInfo(AudioItem.TrackType type) throws Exception
    {
        // Each call opens the screen anew, so each type is asked on a fresh activity.
        Activity activity = open().get();
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
        int position = first(adapter, type);
        if (position < 0)
        {
            return null;
        }
        chooseFromRowMenu(activity, position, R.string.audio_context_menu_track_info);
        return adapter.getItem(position);
    }

    @Test
    public void trackInfoFromTheRowMenu() throws Exception
    {
        // Each track type is checked only when the screen lists one, with the expected tags read
        // from the same source the screen reads.
        AudioItem asset = askTrackInfo(AudioItem.TrackType.ASSET);
        if (asset != null)
        {
            TrackMetadata tags = TrackMetadata.read(app().getAssets().open(screen + "/" + asset.url), -1);
            awaitTrackInfo(R.id.artist_text, tags.artist, false);
            awaitTrackInfo(R.id.album_text, tags.album, false);
        }
        AudioItem remote = askTrackInfo(AudioItem.TrackType.REMOTE);
        if (remote != null)
        {
            // The remote track's URL path is the path of its file under /web, as the Web handler
            // serves it.
            TrackMetadata tags = TrackMetadata.read(getClass().getResourceAsStream("/web" + new java.net.URL(remote.url).getPath()), -1);
            awaitTrackInfo(R.id.artist_text, tags.artist, false);
        }
        if (askTrackInfo(AudioItem.TrackType.STREAM) != null)
        {
            // The listeners field must contain metadata_current_listeners formatted with 12 and 9.
            awaitTrackInfo(R.id.shoutcast_text, app().getString(R.string.metadata_current_listeners, 12, 9), false);
            // With every request failing, asking again must leave the listeners field empty or
            // hidden, or show a toast.
            web.fails = true;
            askTrackInfo(AudioItem.TrackType.STREAM);
            awaitTrackInfo(R.id.shoutcast_text, "", true);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<IntentService> playlistManager() throws ClassNotFoundException
    {
        return (Class<IntentService>) Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
    }

    private Intent pmIntent(String name, String file)
    {
        return new Intent(action("action." + name)).putExtra(EXTRA + "FILENAME", file);
    }

    private static void handle(IntentService pm, Intent intent) throws Exception
    {
        // onHandleIntent is protected, so it is called through reflection; getDeclaredMethod finds
        // it only if the manager class itself declares it.
        java.lang.reflect.Method onHandleIntent = pm.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(pm, intent);
    }

    private String storedStatus()
    {
        // The manager's status is read from its own SharedPreferences file, named after the
        // screen's manager, under STATUS; null when never stored.
        return app().getSharedPreferences(PACKAGE + "." + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** Run by PlaylistManagerTest, over the screens' managers and those alone. */
    public void playlistManagerAnswersLoadExpandSaveAndCancel() throws Exception
    {
        Class<IntentService> type = playlistManager();
        IntentService pm = Robolectric.buildIntentService(type).create().get();
        String file = screen + "_playlist.json";
        // No saved file exists yet, so the load must report NOT_FOUND.
        handle(pm, pmIntent("LOAD", file));
        assertEquals("NOT_FOUND", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));

        // The manager needs a current playlist before an EXPAND; the returned key is the id its
        // broadcasts must carry.
        String shellKey = setCurrentPlaylist(type);
        Intent expand = expandIntent(file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(pm, expand);
        // The expanded broadcast carries the key of the playlist handed over by
        // setCurrentPlaylist.
        assertEquals(shellKey, lastBroadcast("broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_SAVED"));
        assertEquals("SAVED", storedStatus());

        // A 60000 ms limit on age is met by the file just saved, so it loads and the status
        // becomes FRESH.
        handle(pm, pmIntent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_LOADED"));
        assertEquals("FRESH", storedStatus());
        // Sleeping 5 ms makes the saved file older than the 1 ms limit below, so that load must
        // report STALE.
        Thread.sleep(5);
        handle(pm, pmIntent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));

        // A refresh whose playlist URL fails reports it and keeps the saved list.
        File saved = new File(app().getFilesDir(), file);
        // Kept to prove below that a failed expand leaves the saved file byte for byte as it was.
        byte[] before = java.nio.file.Files.readAllBytes(saved.toPath());
        web.fails = true;
        shadowOf(app()).clearBroadcastIntents();
        handle(pm, expand);
        // Reset right after the expand so later steps of the test reach the server again.
        web.fails = false;
        assertEquals("ERROR_EXPANDING", status(lastBroadcast("broadcast.ERROR")));
        assertEquals(null, lastBroadcast("broadcast.PLAYLIST_EXPANDED"));
        assertEquals(new String(before, "UTF-8"), new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));

        // CANCEL is passed through onStartCommand, not handled as a queued intent; the next LOAD
        // must then report CANCELLED_LOADING and store it as the status.
        pm.onStartCommand(new Intent(action("action.CANCEL")), 0, 1);
        handle(pm, pmIntent("LOAD", file));
        assertEquals("CANCELLED_LOADING", status(lastBroadcast("broadcast.ERROR")));
        assertEquals("CANCELLED_LOADING", storedStatus());
    }

    /**
     * Run by PlaylistManagerTest. A CANCEL that comes in before a queued EXPAND is handled, on a
     * new instance and on one that has expanded before: that EXPAND reports the cancel once and
     * keeps CANCELLED_EXPANDING.
     */
    public void playlistManagerReportsACancelBeforeAnExpandOnce() throws Exception
    {
        Class<IntentService> type = playlistManager();
        setCurrentPlaylist(type);
        Intent expand = expandIntent(screen + "_playlist.json");
        // Two rounds: with 0 the cancel reaches a new instance, with 1 it reaches one that has
        // already finished an expand.
        for (int expandsBefore = 0; expandsBefore < 2; expandsBefore++)
        {
            IntentService pm = Robolectric.buildIntentService(type).create().get();
            if (expandsBefore > 0)
            {
                handle(pm, expand);
            }
            // The cancel arrives before the queued EXPAND is handled.
            pm.onStartCommand(new Intent(action("action.CANCEL")), 0, 1);
            // Cleared after the cancel so only broadcasts from the EXPAND are counted.
            shadowOf(app()).clearBroadcastIntents();
            handle(pm, expand);
            List<String> errors = new java.util.ArrayList<String>();
            for (Intent sent : shadowOf(app()).getBroadcastIntents())
            {
                if (action("broadcast.ERROR").equals(sent.getAction()))
                {
                    errors.add(status(sent));
                }
            }
            // Exactly one ERROR broadcast, and it must carry CANCELLED_EXPANDING.
            assertEquals(java.util.Collections.singletonList("CANCELLED_EXPANDING"), errors);
            assertEquals("CANCELLED_EXPANDING", storedStatus());
        }
    }

    /** Hands the manager a current playlist to expand, as its screen does; returns its key. */
    private String setCurrentPlaylist(Class<IntentService> type) throws Exception
    {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app());
        // The key identifies the playlist; playlistManagerAnswersLoadExpandSaveAndCancel compares
        // it with PLAYLIST_ID.
        shell.key = screen + "/playlist";
        for (java.lang.reflect.Method method : type.getDeclaredMethods())
        {
            // Every static method of the manager that takes exactly one Playlist is called with
            // the built playlist.
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers())
                    && java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class}))
            {
                method.setAccessible(true);
                method.invoke(null, shell.build());
            }
        }
        return shell.key;
    }

    /**
     * An EXPAND of the screen's own tracks when they list a playlist file or feed, else of those of
     * the first audio screen whose tracks do.
     */
    private Intent expandIntent(String file)
    {
        android.content.res.Resources resources = app().getResources();
        String tracks = screen;
        // Walks the audio screens in ScreenList order, from index 0, until one has a track file
        // array that Playlist.isExpandable accepts, starting with this screen's own.
        for (int i = 0; resources.getIdentifier(tracks + "_track_files", "array", PACKAGE) == 0
                || !Playlist.isExpandable(app(), resources.getIdentifier(tracks + "_track_types", "array", PACKAGE),
                        resources.getIdentifier(tracks + "_track_files", "array", PACKAGE)); i++)
        {
            tracks = (String) ScreenList.named("Audio").get(i)[0];
        }
        // The FILENAME is still this screen's, so the expanded list is saved under this screen's
        // file even when another screen's tracks are used.
        return pmIntent("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", resources.getIdentifier(tracks + "_track_files", "array", PACKAGE))
                .putExtra(EXTRA + "TITLES_RES_ID", resources.getIdentifier(tracks + "_track_titles", "array", PACKAGE))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resources.getIdentifier(tracks + "_track_descriptions", "array", PACKAGE))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resources.getIdentifier(tracks + "_track_types", "array", PACKAGE));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheIndicatorsAndLast() throws Exception
    {
        Activity activity = open().get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's color filter before shuffle is turned on, to compare with after.
        ColorFilter sequential = shuffle.getColorFilter();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertNotEquals(sequential, shuffle.getColorFilter());
        // The single repeat mode shows the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The modes chosen above must last into a new opening of the screen.
        Activity again = open().get();
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A MenuBuilder carries real submenus and checked states, which the checks below read.
        Menu menu = new android.support.v7.view.menu.MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Lays the list out: each row shows the track at its position, and tapping it plays that track. */
    private void assertRowsShowTheList(Activity activity, AudioService service)
    {
        RecyclerView list = list(activity);
        // Lays the list out at a fixed 480 by 800 size so its visible rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Each child's title must match the adapter item at that child's position, so the rows
            // follow the current order.
            assertEquals(adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i))).title, text(list.getChildAt(i), R.id.row_title));
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        String shown = text(last, R.id.row_title);
        // Tapping the last visible row must make its track the service's current item once the
        // started intent is delivered.
        last.performClick();
        deliver(service);
        assertEquals(shown, service.getCurrentItem().title);
    }

    @Test
    public void rowsFollowTheOrderOfAReshuffleFromTheMenuAndAtTheEndOfARepeatedRound() throws Exception
    {
        // Every source gets a 65000 ms duration and 0 ms preparation delay, which the screen shows
        // as 1:05.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity activity = open().get();
        // services.get(0) is the AudioService bound first in serve().
        AudioService service = (AudioService) services.get(0);
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
        assertRowsShowTheList(activity, service);
        AudioItem first = adapter.getItem(0);
        // Until the order changes: a shuffle may keep it.
        for (int i = 0; i < 30 && first.equals(adapter.getItem(0)) && adapter.getItemCount() > 1; i++)
        {
            // Up to 30 reshuffles, stopping once the first row changes, since a shuffle can keep
            // the same order; a single-track list needs none.
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        }
        assertRowsShowTheList(activity, service);

        // With repeat all, finishing the last track starts the next round.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        AudioItem top = adapter.getItem(0);
        for (int i = 0; i < 30 && top.equals(adapter.getItem(0)) && adapter.getItemCount() > 1; i++)
        {
            // The last track ends: the next round starts in a new order.
            service.getPlaylist().setCurrentIndex(adapter.getItemCount() - 1);
            // onCompletion is called with no player, as if the last track had just ended.
            service.onCompletion(null);
        }
        // Before the screen hears of the next track.
        assertRowsShowTheList(activity, service);
    }

    @Test
    public void rowAndControlsPlayThroughTheServiceWhoseBroadcastsUpdateTheScreen() throws Exception
    {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65000, 0));
        Activity activity = open().get();
        AudioService service = (AudioService) services.get(0);
        RecyclerView rows = list(activity);
        AudioItem first = ((PlaylistAdapter) rows.getAdapter()).getItem(0);
        // Tapping row 0 starts the service with that row's index.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // deliver returns the last AudioService intent, whose TRACK_INDEX extra must be 0.
        assertEquals(0, deliver(service).getIntExtra(PACKAGE + ".extra.TRACK_INDEX", -1));
        assertEquals(first, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(first.title, text(activity, R.id.track_title));
        // 65000 ms is 65 seconds, shown as 1:05.
        assertEquals("1:05", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        deliver(service);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        deliver(service);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.next).performClick();
        deliver(service);
        // Next moves to row 1 and prev back to row 0.
        assertEquals(((PlaylistAdapter) rows.getAdapter()).getItem(1), service.getCurrentItem());
        activity.findViewById(R.id.prev).performClick();
        deliver(service);
        assertEquals(first, service.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // A track that cannot play leaves the service's message on the screen.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The title field then shows audio_error_playing formatted with the track's title.
        assertEquals(app().getString(R.string.audio_error_playing, first.title), text(activity, R.id.track_title));
    }

    @Test
    public void pausedTimeBlinksAgainWhenTheScreenComesBackAndStopsWhenItCloses() throws Exception
    {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(65000, 0));
        ActivityController<Activity> controller = open();
        Activity activity = controller.get();
        AudioService service = (AudioService) services.get(0);
        // Playback is started and then paused so the current time begins to blink.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver(service);
        activity.findViewById(R.id.pause).performClick();
        deliver(service);
        View time = activity.findViewById(R.id.time_current);
        assertTrue(blinks(time));
        // Taken back to resumed, the screen must start blinking again.
        controller.pause().stop().restart().resume();
        idle();
        assertTrue(blinks(time));
        // After destroy the view must stop changing.
        controller.pause().stop().destroy();
        assertFalse(blinks(time));
    }

    /** Whether the view shows or hides within the next two seconds of the main looper. */
    private static boolean blinks(View view)
    {
        int visibility = view.getVisibility();
        // Four steps of 500 ms of the main looper make the two seconds; the first change of
        // visibility returns true.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            if (view.getVisibility() != visibility)
            {
                return true;
            }
        }
        return false;
    }

    /** Hands the screen's started AudioService intents to the bound service, as the system would. */
    private Intent deliver(AudioService service)
    {
        Intent last = null;
        // Takes every queued started service; intents for any other service are dropped.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
        {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
            {
                // Start id 1 is passed for each intent.
                service.onStartCommand(intent, 0, 1);
                last = intent;
            }
        }
        idle();
        // The last intent handed over, or null when none was for the AudioService.
        return last;
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id)
    {
        // The view with that id is looked up below the given view, so a row or the whole window
        // can be searched.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
