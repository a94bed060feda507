/*
 * Runs the same checks for each screen name that ScreenList.named("Html") returns: title and start
 * page, link routing in the WebViewClient, the refresh menu and back key, downloads, and which
 * page is kept across recreation. Screens are started by class name from the parameter string and
 * inspected through webView1. A second page is derived by replacing the last path segment of the
 * start URL with page2.html, and string resources are resolved by name.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of every HTML archive screen of activity_000_classes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return ScreenList.named("Html");
    }

    private final String screen;

    public HtmlScreensTest(String screen)
    {
        this.screen = screen;
    }

    private Intent intent()
    {
        // The parameter is a simple name, so the class is found in the test's own package.
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(Intent intent)
    {
        try
        {
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        }
        catch (ClassNotFoundException e)
        {
            // A listed name with no class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    private static WebView webView(Activity activity)
    {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private String string(String name)
    {
        // Resources are shared across the app, so any started activity can resolve a name;
        // Html53255 is the one used.
        Activity any = Robolectric.setupActivity(Html53255.class);
        return any.getString(any.getResources().getIdentifier(name, "string", any.getPackageName()));
    }

    @Test
    public void opensWithTitleAndStartPage()
    {
        Activity activity = open(intent()).get();
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        assertEquals(string(screen + "_webview_content"), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void linksGoWhereTheClientSendsThem()
    {
        Activity activity = open(intent()).get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        String start = string(screen + "_webview_content");
        // For a start URL ending in /dir/start.html, next ends in /dir/page2.html.
        String next = start.substring(0, start.lastIndexOf('/') + 1) + "page2.html";

        // A link in the same folder loads in the WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(view, next));
        assertEquals(next, shadowOf(view).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());

        // An outside http link also stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://localhost/outside.html"));
        assertEquals("http://localhost/outside.html", shadowOf(view).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());

        // A tel: link opens the dialer instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        // These schemes each go to another app as ACTION_VIEW with the link as the data.
        for (String url : new String[] {"mailto:a@example.org", "geo:0,0?q=park", "market://details?id=x", "vnd.youtube:abc"})
        {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // An intent: URI is parsed, and the started intent keeps the package given in it.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadow.getNextStartedActivity().getPackage());
    }

    @Test
    public void refreshReloadsAndBackWalksHistoryThenLeaves()
    {
        Activity activity = open(intent()).get();
        WebView view = webView(activity);
        ShadowWebView shadowView = shadowOf(view);
        // The refresh item reloads the page exactly once.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowView.getReloadInvocations());

        // With history, back goes back one page and the screen stays open; without history the
        // count stays at 1, and the screen finishes on onBackPressed.
        shadowView.setCanGoBack(true);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowView.setCanGoBack(false);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowView.getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsAreHandedToAnotherApp()
    {
        Activity activity = open(intent()).get();
        // The arguments are URL, user agent, content disposition, MIME type and length; the screen
        // is expected to hand the URL to another app, keeping the MIME type.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1/file.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void pageSurvivesRecreationAndNavigationPageOpens()
    {
        ActivityController<Activity> controller = open(intent());
        String start = string(screen + "_webview_content");
        String next = start.substring(0, start.lastIndexOf('/') + 1) + "page2.html";
        webView(controller.get()).loadUrl(next);
        // The page is pushed into the shadow's history so that the saved state holds it.
        shadowOf(webView(controller.get())).pushEntryToHistory(next);
        Activity recreated = controller.recreate().get();
        assertEquals(next, webView(recreated).getUrl());

        // The part after the screen name, such as "/page2.html" for a URL ending in
        // /ScreenName/page2.html, is the form NAVIGATION_PAGE takes.
        String page = next.substring(next.indexOf(screen) + screen.length());
        Activity navigated = open(intent().putExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE", page)).get();
        assertEquals(next, shadowOf(webView(navigated)).getLastLoadedUrl());
    }

    @Test
    public void browsedPageSurvivesRecreationAfterNavigationPageOpens()
    {
        String start = string(screen + "_webview_content");
        String next = start.substring(0, start.lastIndexOf('/') + 1) + "page2.html";
        String page = next.substring(next.indexOf(screen) + screen.length());
        // Opens at page2 through NAVIGATION_PAGE, then browses back to the start page; recreation
        // must keep the browsed page, not reapply the extra.
        ActivityController<Activity> controller = open(intent().putExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE", page));
        webView(controller.get()).loadUrl(start);
        shadowOf(webView(controller.get())).pushEntryToHistory(start);
        Activity recreated = controller.recreate().get();
        assertEquals(start, webView(recreated).getUrl());
    }
}
