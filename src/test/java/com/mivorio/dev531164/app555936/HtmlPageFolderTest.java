/*
 * Starts each listed screen with a NAVIGATION_PAGE extra whose leading "/.." climbs out of the
 * screen's own folder into Html53255's, and expects the screen to load its own start page instead.
 * The start page is looked up by name as the string resource "<simple class
 * name>_webview_content".
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

/** The screens that check NAVIGATION_PAGE refuse a page outside their archive folder. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlPageFolderTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{Html53267.class}, {Html53268.class}, {Html53280.class}, {Html53281.class}, {Html53313.class}});
    }

    private final Class<? extends Activity> screen;

    public HtmlPageFolderTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Test
    public void pageOutsideTheArchiveOpensTheStartPageInstead()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE", "/../Html53255/page2.html");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();

        // The resource is found by name because each screen has its own string.
        int startPage = activity.getResources().getIdentifier(screen.getSimpleName() + "_webview_content", "string", activity.getPackageName());
        WebView webView = activity.findViewById(R.id.webView1);
        // The last URL loaded in webView1 must be the start page, not the requested path.
        assertEquals(activity.getString(startPage), shadowOf(webView).getLastLoadedUrl());
    }
}
