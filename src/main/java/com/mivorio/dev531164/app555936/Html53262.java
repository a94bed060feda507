package com.mivorio.dev531164.app555936;

import android.Manifest;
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
 * Shows one HTML page in a WebView: an asset named by the launching intent, or else the URL from
 * this activity's string resource. Special links are routed to other apps.
 */
public class Html53262 extends MivorioActivity
{
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    WebView webView;
    MenuItem refreshItem;

    int pageIndex = -1;
    private int unusedIndex = -1;
    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    // Geolocation permission pending callback
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name. If the lookup fails, or the method itself
     * throws, the error is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // Call the web view method by reflection
                final Method targetMethod = WebView.class.getMethod(methodName);
                targetMethod.invoke(webView);
            }
            catch (final NoSuchMethodException ignored) { }
            catch (final IllegalAccessException ignored) { }
            catch (final InvocationTargetException ignored) { }
        }
    }

    @Override
    public final String[] getActivityClasses ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html53262_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }


    @Override
    public void onBackPressed()
    {
        // Enable native back
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the title of the activity
        setActivityTitle(R.string.Html53262_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished, which throw IllegalStateException otherwise.
        CookieSyncManager.createInstance(Html53262.this);

        // Get the webview
        webView = (WebView) findViewById(R.id.webView1);

        // Add the chrome client
        webView.setWebChromeClient(new PageChromeClient());

        // Enable geolocation if allowed
        if (geolocationEnabled)
        {
            // The chrome client checks the same flag again, so both checks follow this one field.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set the webview custom client
        webView.setWebViewClient(new PageWebViewClient());

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 database
        webView.getSettings().setDatabaseEnabled(true);
        // With this package the path becomes
        // "/data/data/com.mivorio.dev531164.app555936/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        //noinspection deprecation
        webView.getSettings().setDatabasePath(databasePath);

        // Enable HTML5 local storage
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls below exist only from API 21, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Allowing mixed content pages
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Accepting third party cookies
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookie acceptance is set per WebView, so it covers this view only.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            // setPluginState first appears in API 8, hence the version check.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable the zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Together with the wide viewport, this opens pages zoomed out to their full width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The app does not store downloads; the URL goes to another app that can view its MIME
        // type.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Download start so check the type
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    // If no app matches this URL and type, ExternalLinkHelper gets the link
                    // instead.
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // No application found to view the url, so open it as an external link
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Becomes null when the intent lacks the extra, which leads to the saved-state or resource
        // branch below.
        String pageHtml = "";

        // Get the intent with the web view page
        Intent i = getIntent();
        if (i != null)
        {
            pageHtml = i.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }

        // Saved state takes priority over a page named by the intent, so that page loads only on a
        // fresh start.
        if (savedInstanceState == null && pageHtml != null && !pageHtml.equals(""))
        {
            // Create the url from the asset
            String url = "file:///android_asset/Html53262" + pageHtml;

            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restore the web state
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // Load the page url
            String url = getString(R.string.Html53262_webview_content);

            // On a fresh start with no intent page, the start URL comes from a string resource.
            webView.loadUrl(url);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Page callbacks update this item later. It stays null until this line runs.
        refreshItem = menu.findItem(R.id.refresh);

        // Status
        if (loading)
        {
            // A page can start loading before the menu exists, so the loading flag brings the
            // refresh state up to date here.
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Back steps through WebView history first. Only at the first page does the key reach the
        // activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Invoke the page refresh
                if (webView != null)
                {
                    // A null view skips the reload, but the item still counts as handled.
                    webView.reload();
                }
                result = true;
                break;

            // Default
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync happen together and are undone in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    /**
     * Handles the result of the location permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 1 matches the request code passed to requestPermissions in PageChromeClient.
            case 1:
            {
                // Only a request started from the geolocation prompt is answered here. With
                // nothing pending, case 1 falls through to the default branch.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // An empty result array, as from a cancelled request, counts as a denial. The
                    // final false in invoke means WebView does not remember the answer.
                    boolean allow = false;

                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission is granted
                        allow = true;
                    }

                    // Invoke the callback
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);

                    // Reset the values
                    pendingGeoCallback = null;
                    // Cleared after use, so a later result for code 1 cannot answer the same
                    // prompt again.
                    pendingGeoOrigin = null;
                    break;
                }
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts the WebView and cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        //noinspection deprecation
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the web view state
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

    /**
     * Decides for each navigation whether another app, an external browser or this WebView handles
     * the URL. It also keeps the loading flag in step with page loads.
     */
    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * Last URL this client handled; an about:blank navigation reloads it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Set in onPageStarted and cleared here; onCreateOptionsMenu reads it to show the
            // right refresh state.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            loading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the URL was dealt with here, including loads started explicitly on
         * mWebView. False lets the WebView load it unchanged.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView mWebView, String url)
        {
            boolean result = false;

            // Ignore handling if new url is empty
            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String urlScheme = null;
                if (uri != null)
                {
                    urlScheme = uri.getScheme();
                }

                // Check external link handler first
                if (ExternalLinkHelper.isExternalAppUrl(url))
                {
                    // If the helper claims the link, the method returns at once and the scheme
                    // checks below are skipped.
                    if (ExternalLinkHelper.openInExternalApp(Html53262.this, url))
                    {
                        return true;
                    }
                }

                if (urlScheme != null)
                {
                    // A tel link is never loaded in the page. Even without a dialer, the toast
                    // appears and the URL counts as handled.
                    if (urlScheme.equals("tel"))
                    {
                        // Dial using the dialer
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        }
                        catch (Exception ex)
                        {
                            // Show a warning, and do nothing
                            Toast.makeText(getApplicationContext(), getString(R.string.dialer_not_available), Toast.LENGTH_SHORT).show();
                            result = true;
                        }
                    }
                    else if (urlScheme.equals("mailto") || urlScheme.equals("geo") || urlScheme.equals("market"))
                    {
                        // Send a new email, show map or open the market
                        try
                        {
                            // For mailto, geo and market links with no matching app, the URL is
                            // loaded in the WebView instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        }
                        catch (Exception ex)
                        {
                            // Not able to handle, so most likely no application installed to handle the scheme
                            // In this case, just invoke the url
                            mWebView.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    }
                    else if (urlScheme.equals("vnd.youtube"))
                    {
                        // Deep linking to YouTube
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        }
                        catch (Exception ex)
                        {
                            // Not able to handle, so most likely no application installed to handle the scheme
                            // In this case, just invoke the url
                            mWebView.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    }
                }
            }

            // Then handle opening an external browser if enabled
            if (!result)
            {
                // With external opening on, only asset URLs stay in the app. Everything else goes
                // to ExternalLinkHelper, and any failure falls back to the WebView.
                if (openExternally == true)
                {
                    try
                    {
                        // If not asset URL, then pass on to external handler
                        if (!URLUtil.isAssetUrl(url))
                        {
                            try
                            {
                                // Open external browser
                                ExternalLinkHelper.openInBrowser(mWebView.getContext(), url);
                                lastUrl = url;
                                result = true;
                            }
                            catch (android.content.ActivityNotFoundException e)
                            {
                                // Browser not installed. Open embedded web view
                                mWebView.loadUrl(url);
                                lastUrl = url;
                                result = true;
                            }
                        }
                        else
                        {
                            // Open asset
                            mWebView.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    }
                    catch(Exception e)
                {
                        // Open embedded web view
                    mWebView.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
                }
                else if (!url.equals("file:///android_asset/webkit/"))
                {
                    // Open in the webview
                    if (!url.equals("about:blank"))
                    {
                        // Every other URL is loaded explicitly and reported handled, except the
                        // webkit asset address, which the WebView loads itself.
                        mWebView.loadUrl(url);
                        lastUrl = url;
                    }
                    else {
                        // about:blank is never shown; the last handled URL is reloaded instead.
                        mWebView.loadUrl(lastUrl);
                    }


                    result = true;
                }
                else
                {
                    // Let the web view load this url itself
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * Answers WebView requests for storage quota and location access.
     */
    private final class PageChromeClient extends WebChromeClient
    {

        @Override
        public final void onExceededDatabaseQuota(String url,String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate. For example, an estimate of 5,000,000 bytes yields a
            // quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // With geolocation off, every origin is refused at once and the Android permission is
            // never asked for.
            if (geolocationEnabled)
            {
                // Geolocation is allowed. Now check to see if the locations permission has been granted to allow
                // geolocation to be used
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53262.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Location permission not granted
                    // Store callback and origin for later
                    pendingGeoCallback = callback;
                    // Kept because the permission request is asynchronous and is answered later in
                    // onRequestPermissionsResult or by the dialog. A second prompt before then
                    // replaces this pair.
                    pendingGeoOrigin = origin;

                    // Request permission
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53262.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // Show an explanation to the user; the permission is requested
                        // again once the user agrees.
                        String message = getString(R.string.location_permission_request);

                        // Show a dialog
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Request code 1 must match the case in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes, so request permission
                                        ActivityCompat.requestPermissions(Html53262.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                                        break;

                                    // Refusal answers the WebView at once, and the permission is
                                    // not requested.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No, so use standard cancel handler
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Cancel handler
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog without pressing a button also counts as a
                            // refusal.
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Show the dialog box
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html53262.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    }
                    else
                    {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html53262.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    }
                }
                else
                {
                    // Invoke the callback
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // Geolocation not allowed
                callback.invoke(origin, false, false);
            }
        }
    }
}
