package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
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
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return ScreenList.named("Audio");
    }

    private static final String PACKAGE = "com.mivorio.dev531164.app555936";
    private final String screen;
    private HttpServer server;
    private volatile boolean serverFails;

    public AudioScreensTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void serve() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                InputStream in = serverFails ? null : getClass().getResourceAsStream("/web" + exchange.getRequestURI().getPath());
                byte[] body = in == null ? new byte[0] : Playlist.readAll(in, Integer.MAX_VALUE);
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The screens bind the real services, as on a device.
        bindTo(new Intent(PACKAGE + ".audio.action.START", null, app(), AudioService.class));
        bindTo(new Intent(app(), AudioCacheService.class));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The bound services: binders hold them weakly. */
    private final List<android.app.Service> services = new java.util.ArrayList<android.app.Service>();

    @SuppressWarnings("unchecked")
    private void bindTo(Intent intent) throws IOException
    {
        try
        {
            Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            android.app.Service service = Robolectric.buildService(type, intent).create().get();
            services.add(service);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServing()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private int res(String type, String name)
    {
        return app().getResources().getIdentifier(screen + name, type, PACKAGE);
    }

    private String[] array(String name)
    {
        return app().getResources().getStringArray(res("array", name));
    }

    private boolean expandable()
    {
        return Playlist.isExpandable(app(), res("array", "_track_types"), res("array", "_track_files"));
    }

    private String action(String name)
    {
        return PACKAGE + "." + screen + ".PlaylistManager." + name;
    }

    /** The screen, chosen in the launcher screen's navigation. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open() throws Exception
    {
        Html53255 launcher = Robolectric.setupActivity(Html53255.class);
        Menu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        String[] classes = launcher.getActivityClasses();
        int index = java.util.Arrays.asList(classes).indexOf(PACKAGE + "." + screen);
        assertTrue(launcher.onOptionsItemSelected(menu.findItem(Menu.FIRST + index)));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        runPlaylistManager();
        return controller;
    }

    /** Runs the started PlaylistManager intents, as its worker would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runPlaylistManager() throws Exception
    {
        Class<IntentService> pm = (Class<IntentService>) Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle())
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(pm.getName()))
            {
                Robolectric.buildIntentService(pm, intent).create().handleIntent();
            }
        }
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Activity activity)
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private Intent lastBroadcast(String name)
    {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (action(name).equals(sent.get(i).getAction()))
            {
                return sent.get(i);
            }
        }
        return null;
    }

    private String status(Intent broadcast)
    {
        return broadcast.getStringExtra(PACKAGE + ".PlaylistManager.extra.STATUS");
    }

    @Test
    public void opensFromNavigationWithTitleAndOneRowPerTrack() throws Exception
    {
        Activity activity = open().get();
        assertEquals(app().getString(res("string", "_activity_title")), activity.getTitle().toString());
        int tracks = array("_track_files").length;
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
        assumeTrue(expandable());
        String file = screen + "_playlist.json";
        Activity activity = open().get();
        assertEquals("NOT_FOUND", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_SAVED"));
        assertTrue(new File(activity.getFilesDir(), file).exists());
        int rows = list(activity).getAdapter().getItemCount();

        shadowOf(app()).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runPlaylistManager();
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));

        shadowOf(app()).clearBroadcastIntents();
        Activity reopened = open().get();
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_LOADED"));
        assertEquals(rows, list(reopened).getAdapter().getItemCount());

        FileOutputStream damaged = new FileOutputStream(new File(activity.getFilesDir(), file));
        damaged.write("{\"timestamp\":".getBytes("UTF-8"));
        damaged.close();
        shadowOf(app()).clearBroadcastIntents();
        open();
        assertEquals("ERROR_LOADING", status(lastBroadcast("broadcast.PLAYLIST_NOT_LOADED")));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_EXPANDED"));
    }
}
