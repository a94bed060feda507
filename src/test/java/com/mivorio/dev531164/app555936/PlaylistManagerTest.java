package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Every PlaylistManager alone, those of the screens and those whose screen is not in the tree:
 * LOAD, EXPAND, SAVE and CANCEL give their broadcasts and status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        List<Object[]> managers = ScreenList.named("Audio");
        managers.addAll(ScreenList.playlistManagersAlone());
        return managers;
    }

    private static final String PACKAGE = "com.mivorio.dev531164.app555936";
    private final AudioScreensTest screen;
    private final String name;

    public PlaylistManagerTest(String screen)
    {
        this.screen = new AudioScreensTest(screen);
        this.name = screen;
    }

    @Before
    public void serve() throws IOException
    {
        screen.serve();
    }

    @After
    public void stopServing()
    {
        screen.stopServing();
    }

    @Test
    public void answersLoadExpandSaveAndCancel() throws Exception
    {
        screen.playlistManagerAnswersLoadExpandSaveAndCancel();
    }

    /**
     * A CANCEL that comes in before a queued EXPAND is handled, on a new instance and on one that
     * has expanded before: that EXPAND reports the cancel once and keeps CANCELLED_EXPANDING.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void expandAfterACancelReportsTheCancelOnce() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Class<IntentService> type = (Class<IntentService>) Class.forName(PACKAGE + "." + name + "_PlaylistManager");
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = name + "/playlist";
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Method method : type.getDeclaredMethods())
        {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers())
                    && java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class}))
            {
                method.setAccessible(true);
                method.invoke(null, shell.build());
            }
        }
        String tracks = (String) ScreenList.named("Audio").get(0)[0];
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        Intent expand = new Intent(PACKAGE + "." + name + ".PlaylistManager.action.EXPAND");
        for (String[] array : arrays)
        {
            expand.putExtra(PACKAGE + ".PlaylistManager.extra." + array[0] + "_RES_ID",
                    app.getResources().getIdentifier(tracks + "_track_" + array[1], "array", PACKAGE));
        }
        for (int expandsBefore = 0; expandsBefore < 2; expandsBefore++)
        {
            IntentService pm = Robolectric.buildIntentService(type).create().get();
            if (expandsBefore > 0)
            {
                onHandleIntent.invoke(pm, expand);
            }
            pm.onStartCommand(new Intent(PACKAGE + "." + name + ".PlaylistManager.action.CANCEL"), 0, 1);
            shadowOf(app).clearBroadcastIntents();
            onHandleIntent.invoke(pm, expand);
            List<String> errors = new ArrayList<String>();
            for (Intent sent : shadowOf(app).getBroadcastIntents())
            {
                if (sent.getAction().equals(PACKAGE + "." + name + ".PlaylistManager.broadcast.ERROR"))
                {
                    errors.add(sent.getStringExtra(PACKAGE + ".PlaylistManager.extra.STATUS"));
                }
            }
            assertEquals(java.util.Collections.singletonList("CANCELLED_EXPANDING"), errors);
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(PACKAGE + "." + name + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }
}
