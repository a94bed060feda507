package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * EXPAND, SAVE and LOAD of the PlaylistManagers declared in the manifest whose screen is not one
 * of activity_000_classes (those are driven through their screens in AudioScreensTest). The shell
 * is expanded from Audio180223's arrays; remote entries come from the local server set as proxy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() throws IOException
    {
        List<Object[]> managers = new ArrayList<Object[]>();
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        String classes = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"\\.(Audio\\d+)_PlaylistManager\"").matcher(manifest);
        while (m.find())
        {
            if (!classes.contains("." + m.group(1) + "<"))
            {
                managers.add(new Object[] {m.group(1)});
            }
        }
        return managers;
    }

    private static final String PACKAGE = "com.mivorio.dev531164.app555936";
    private final String screen;
    private HttpServer server;

    public PlaylistManagerTest(String screen)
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
                InputStream in = getClass().getResourceAsStream("/web" + exchange.getRequestURI().getPath());
                byte[] body = in == null ? new byte[0] : Playlist.readAll(in, Integer.MAX_VALUE);
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServing()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Object manager(String method, Object... args) throws Exception
    {
        for (Method m : Class.forName(PACKAGE + "." + screen + "_PlaylistManager").getDeclaredMethods())
        {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError(screen + "_PlaylistManager has no " + method);
    }

    @SuppressWarnings("unchecked")
    private Intent handle(String action, String file) throws Exception
    {
        Intent intent = new Intent(PACKAGE + "." + screen + ".PlaylistManager.action." + action)
                .putExtra(PACKAGE + ".PlaylistManager.extra.FILENAME", file)
                .putExtra(PACKAGE + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio180223_track_files)
                .putExtra(PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180223_track_titles)
                .putExtra(PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180223_track_descriptions)
                .putExtra(PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180223_track_types)
                .putExtra(PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Class<IntentService> pm = (Class<IntentService>) Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Robolectric.buildIntentService(pm, intent).create().handleIntent();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(0);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = screen + "/playlist";
        manager("setCurrentPlaylist", shell.build());
        String file = screen + "_playlist.json";

        Intent expanded = handle("EXPAND", file);
        assertEquals(PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        Playlist playlist = (Playlist) manager("getCurrentPlaylist");
        // The M3U entry of the arrays is replaced by the track it lists.
        assertEquals(app.getResources().getStringArray(R.array.Audio180223_track_files).length, playlist.size());
        assertEquals("Session Recording", playlist.getItem(2).title);
        assertTrue(new File(app.getFilesDir(), file).exists());

        Intent saved = handle("SAVE", "copy.json");
        assertEquals(PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());

        manager("setCurrentPlaylist", (Object) null);
        Intent loaded = handle("LOAD", "copy.json");
        assertEquals(PACKAGE + "." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.getUri(2), ((Playlist) manager("getCurrentPlaylist")).getUri(2));
    }
}
