package com.mivorio.dev531164.app555936;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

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

    private final AudioScreensTest screen;

    public PlaylistManagerTest(String screen)
    {
        this.screen = new AudioScreensTest(screen);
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

    @Test
    public void expandAfterACancelReportsTheCancelOnce() throws Exception
    {
        screen.playlistManagerReportsACancelBeforeAnExpandOnce();
    }
}
