package com.mivorio.dev531164.app555936;

import static com.mivorio.dev531164.app555936.AudioScreensTest.chooseFromRowMenu;
import static com.mivorio.dev531164.app555936.AudioScreensTest.idle;
import static com.mivorio.dev531164.app555936.AudioScreensTest.list;
import static com.mivorio.dev531164.app555936.AudioScreensTest.runPlaylistManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The track-info progress dialog of an asset track, open at a rotation: the recreated screen
 * restores it while its expandable playlist is still loading.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoRestoreTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return ScreenList.named("Audio");
    }

    private static final String P = "com.mivorio.dev531164.app555936.";
    private final String screen;
    private HttpServer server;
    /** The bound services: binders hold them weakly. */
    private final List<android.app.Service> services = new java.util.ArrayList<android.app.Service>();

    public TrackInfoRestoreTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void serve() throws IOException
    {
        server = AudioScreensTest.serve(new AudioScreensTest.Web());
        services.add(AudioScreensTest.bindTo(new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class)));
        services.add(AudioScreensTest.bindTo(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)));
    }

    @After
    public void stopServing()
    {
        AudioScreensTest.stopServing(server);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void progressDialogOfAnAssetTrackIsRestoredBeforeThePlaylistLoads() throws Exception
    {
        Class<Activity> type = (Class<Activity>) Class.forName(P + screen);
        ActivityController<Activity> controller = Robolectric.buildActivity(type).setup();
        runPlaylistManager(screen);
        PlaylistAdapter adapter = (PlaylistAdapter) list(controller.get()).getAdapter();
        int asset = 0;
        while (adapter.getItem(asset).type != AudioItem.TrackType.ASSET)
        {
            asset++;
        }
        // The lookup is held, so the progress dialog is still open at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        chooseFromRowMenu(controller.get(), asset, R.string.audio_context_menu_track_info);
        int id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog progress = shadowOf(controller.get()).getDialogById(id);
        assertTrue(progress.isShowing());

        // The rotation. Robolectric keeps managed dialogs apart, so the dialog goes into the saved
        // state here as Activity.saveManagedDialogs puts it.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {id});
        dialogs.putBundle("android:dialog_" + id, progress.onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        runPlaylistManager(screen);
        Robolectric.buildActivity(type).setup(state);
        idle();
        // The recreated screen has asked for its playlist, which is not loaded yet.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + screen + ".PlaylistManager.action.LOAD", load.getAction());
    }
}
