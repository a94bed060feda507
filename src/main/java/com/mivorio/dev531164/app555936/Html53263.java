package com.mivorio.dev531164.app555936;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that shows bundled HTML in a WebView. Link clicks are routed to other apps or kept
 * inside, geolocation prompts go through the runtime permission flow, downloads go to a viewing
 * app, and the refresh menu item follows the page load state.
 */
public class Html53263 extends MivorioActivity
{
    WebView webView;
    MenuItem refreshItem;
    int historyIndex = -1;
    private int pendingIndex = -1;
    private static MivorioActivity.AdHelper activityHelper = new MivorioActivity.AdHelper();
    /**
     * When true, links not taken by the app-link or scheme checks open outside, except asset URLs.
     * When false they load inside this WebView. Nothing in this class changes it after
     * construction.
     */
    private boolean externalBrowserMode = false;
    private boolean pageLoading = false;
    /**
     * While false, every page geolocation prompt is denied and onCreate never turns on the WebView
     * geolocation setting.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a page's geolocation prompt between the permission request and its answer. It is read
     * by the dialog listeners and by onRequestPermissionsResult, which clears it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {

        /**
         * Example: an estimated size of 3,000,000 bytes grants a quota of 6,000,000 bytes.
         * currentQuota and totalUsedQuota play no part.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Double quota capacity to the currently estimated size of data in the database origin
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * There are three outcomes. The prompt is denied at once when geolocation is off and
         * granted at once when the permission is already held. Otherwise the callback is parked
         * and answered later, from the dialog or from onRequestPermissionsResult. The last
         * argument, false, means the answer is not remembered, so the next prompt asks again.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If geolocation is enabled for this instance, check for permissions, otherwise always deny
            if (geolocationEnabled) {
                // Check for the required permissions
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53263.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request permissions via UI
                    geoCallback = callback;
                    // Stored before any request is made, because the answer arrives later through
                    // another callback. Request code 1 must match case 1 in
                    // onRequestPermissionsResult.
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53263.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Explain to the user why we need the location
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Nothing is answered here; the page gets its answer when the
                                    // permission result arrives.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Fire off an async request to actually get the permissions
                                        ActivityCompat.requestPermissions(Html53263.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Respond with no coordinates
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog counts as a refusal, so the page is never left
                        // waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Respond with no coordinates
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53263.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Just ask for the permissions directly
                        ActivityCompat.requestPermissions(Html53263.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // Respond with coordinates
                    callback.invoke(origin, true, false);
                }
            }  else {
                // Always deny
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Routes link navigation, drives the refresh animation from page start and finish, and flushes
     * cookies after each page.
     */
    private final class PageClient extends WebViewClient {

        /**
         * The last URL this client loaded or handed on. about:blank navigations are sent back
         * here. A tel link sets it only when the dialer actually starts.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Cleared so that a menu created after the load has finished does not restart the
            // refresh animation.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Flush the cookie state
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the animation starts, so an options menu created later can still see that
            // a load is underway.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true means this method dealt with the URL itself, by loading it or passing it
         * to another app. Returning false leaves loading to the WebView. Checks run in order: app
         * links, then known schemes, then the externalBrowserMode rule.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Use special handling instead of the dfeault state
            boolean handled = false;

            // Look for particular cases of special interest
            if (url != null && !url.equals("")) {
                // Extract scheme
                Uri parsedUri = Uri.parse(url);
                String scheme = null;
                if (parsedUri != null)
                    scheme = parsedUri.getScheme();

                // Check for special cases first, we want to intercept links that can be directed to other apps
                if (ExternalLinkHelper.isExternalAppUrl(url) && ExternalLinkHelper.openInExternalApp(Html53263.this, url)) {
                    // Reached only when openInExternalApp succeeds. An app link it cannot open falls
                    // through to the scheme checks.
                    handled = true;
                }
                else if (scheme != null) {
                    // Look for telephone
                    if (scheme.equals("tel")) {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call.
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            handled = true;
                            lastUrl = url;
                        } catch (Exception e) {
                            // Inform user
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT);
                            toast.show();
                            // Still reported as handled so the WebView does not try to load the
                            // tel URL itself. lastUrl keeps its earlier value.
                            handled = true;
                        }
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // Launch a normal intent with the url directly to open any associated apps
                        try {
                            // If no app takes the intent, the catch loads the URL in the WebView
                            // instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            handled = true;
                            lastUrl = url;
                        } catch (Exception e) {
                            // Attempt to have the content loaded anyway
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        }
                    }
                    else if (scheme.equals("vnd.youtube")) {
                        // Launch a normal intent with the url directly to open any associated apps
                        try {
                            // Same fallback as mailto, geo and market: an in-WebView load when no
                            // app responds.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            handled = true;
                            lastUrl = url;
                        } catch (Exception e) {
                            // Attempt to have the content loaded anyway
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        }
                    }
                }
            }

            // Check the external configuration if we haven't already handled the URL
            if (handled == false) {
                // In external mode, the only URLs loaded inside are asset URLs and links that no
                // app can open.
                if (externalBrowserMode) {
                    try {
                        if (URLUtil.isAssetUrl(url) == true) {
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        } else {
                            // ActivityNotFoundException gets its own internal fallback; any other
                            // exception falls to the outer catch, which does the same.
                            try {
                                ExternalLinkHelper.openInBrowser(view.getContext(), url);
                                handled = true;
                                lastUrl = url;
                            } catch (ActivityNotFoundException e) {
                                // There is no app to handle this content, so default to view-internally
                                view.loadUrl(url);
                                handled = true;
                                lastUrl = url;
                            }
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                    }
                } else {
                    // Ignore the link if it is only within the webkit
                    if (!url.equals("file:///android_asset/webkit/")) {
                        // Redirect about:blank urls back to the last visited url
                        if (!url.equals("about:blank")) {
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        } else {
                            // lastUrl is not updated here, so repeated about:blank loads keep
                            // returning to the same earlier page.
                            view.loadUrl(lastUrl);
                            handled = true;
                        }
                    }
                }
            }
            return handled;
        }

    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html53263_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }


    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53263_activity_title);

        // Initialize the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Create objects from allocated views
        webView = (WebView) findViewById(R.id.webView1);

        // Custom handler for geolocation prompts and database quota
        webView.setWebChromeClient(new ChromeClient());

        // Skipped while geolocationEnabled is false, so page geolocation stays off in the WebView
        // settings.
        if (geolocationEnabled) {
            // Enable location services
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Custom handling of link navigation
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // For example, package com.mivorio.dev531164.app555936 gives
        // "/data/data/com.mivorio.dev531164.app555936/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Add the local storage API
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls exist only from API 21, and the guard keeps older devices from reaching them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Only for API levels above 7
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);

        // These three settings follow the same zoomEnabled flag as the built-in controls.
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Setup handler for downloaded files
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download is offered to any app that views this URL and MIME type. The
                // download itself never happens in the WebView.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    // Exceptions thrown by this fallback are not caught here.
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }

            }
        });

        // Load the requested page, the saved state or the default content
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && url != null && !url.equals("")) {
            url = "file:///android_asset/Html53263" + url;
            webView.loadUrl(url);
        }
        else {
            // Saved state always wins. A navigation extra loads only on a fresh start, and the
            // default page loads only when neither is present.
            if (savedInstanceState != null) {
                // Restore the web state
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html53263_webview_content));
            }
        }

        // Now that the html content is loading, assign the ad view
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Runs after the load has started, so ad setup does not hold back the page.
        AdManager.showBanner(this, mainLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // findItem returns null if the menu has no refresh item, and the null checks elsewhere
        // cover that.
        refreshItem = menu.findItem(R.id.refresh);

        // Update the menu state to match the webview
        if (pageLoading == true)
        {
            // The page started loading before the menu existed, so the animation is started here.
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        boolean bReturn = false;

        // Back walks the WebView history first. The activity handles the key only when there is no
        // history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            bReturn = true;
        }
        else
        {
            bReturn = super.onKeyDown(keyCode, msg);
        }

        return bReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bReturn = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Even when webView is null, the refresh item is still reported as consumed.
                if (webView != null)
                    webView.reload();

                bReturn = true;
                break;
            }

            default:
            {
                bReturn = super.onOptionsItemSelected(item);
                break;
            }
        }

        return bReturn;
    }

    /**
     * Calls a public no-argument WebView method by name. Lookup and call failures are swallowed,
     * so the lifecycle methods never throw from here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    @Override
    protected void onPause() {
        // super.onPause runs first, then the WebView is paused and cookie syncing stops, mirroring
        // onResume in reverse.
        super.onPause();

        // Pause the WebView through reflection
        invokeWebViewMethod("onPause");

        // Stop cookie sync
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by ChromeClient for the location permission.
            case 1: {
                // An empty grantResults counts as a denial.
                if (geoCallback != null && geoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted
                        geoCallback.invoke(geoOrigin, true, false);
                    } else {
                        // Permission was denied
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                    // Cleared so that a later code-1 result with no prompt pending goes to super
                    // instead of answering a stale callback.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                // No pending geolocation request, falls through to the default handling
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume the WebView through reflection
        invokeWebViewMethod("onResume");

        // Start cookie sync
        CookieSyncManager.getInstance().startSync();

    }

    /**
     * onCreate restores this state when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the webview into the bundle
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

}
