/*
 * Hosts one WebView that displays bundled HTML pages and acts as a small browser around them.
 * onCreate sets up the view and attaches PageWebViewClient for navigation and GeoChromeClient for
 * location prompts and storage quota. It then loads saved state, an intent-chosen asset page or
 * the default content. The clients share activity fields: pageLoading and refreshItem drive a
 * spinner on the refresh menu item, and geoCallback with geoOrigin keeps a pending location prompt
 * until onRequestPermissionsResult answers it. CookieSyncManager is created in onCreate, before
 * the page callbacks and onResume/onPause use its shared instance.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
 * Gives the base activity its title, type label, content layout, class list and ad decision, and
 * layers the WebView behavior over them.
 */
public class Html53274 extends MivorioActivity {
    // Ads
    private static MivorioActivity.AdHelper appHelper = new MivorioActivity.AdHelper();
    /**
     * Assigned in onCreate from the webview_main layout; invokeWebViewMethod and the refresh
     * action check it for null, the rest use it directly.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until then, so spinner calls made earlier have no
     * effect.
     */
    MenuItem refreshItem;
    int counter = -1;
    private int adInterval = -1;

    /**
     * When true, links not claimed by a scheme branch open in an outside browser instead of here;
     * it starts false and this class never changes it.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Never set to true in this class, so onCreate leaves WebView geolocation off and
     * GeoChromeClient refuses every location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom and viewport settings in onCreate; when true, pinch zoom works and the zoom
     * buttons stay hidden.
     */
    private boolean zoomEnabled = true;
    /**
     * With geoOrigin, keeps a location prompt that is waiting on a runtime permission answer; set
     * only when the permission is missing, cleared after onRequestPermissionsResult replies.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failing call is swallowed, so the lifecycle hooks below then do nothing rather than crash.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                Method m;
                // getMethod sees only public methods, inherited ones included, so any name given
                // must be public on WebView.
                m = WebView.class.getMethod(methodName);
                m.invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Chooses for each navigation whether the page stays in this WebView or goes to another app,
     * and keeps the spinner and cookies in step with loads.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed off, used again when a link asks for
         * about:blank.
         */
        String lastUrl = "";

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared first so that a menu created after this point shows the plain refresh icon.
            pageLoading = false;
            if (refreshItem != null) {
                // A null action view drops the progress layout from startRefreshAnimation and
                // restores the normal icon.
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            // Pushes the cookies from this load to storage now instead of at the next periodic
            // sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the spinner starts since startRefreshAnimation has no effect while the
            // menu is missing, and onCreateOptionsMenu checks this flag to catch up.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True tells the WebView this method has handled the URL; false lets the WebView load
            // it itself.
            boolean result = false;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // URLs that ExternalLinkHelper recognises are offered to an outside app first;
                // only a successful hand-off returns here, otherwise routing continues with result
                // false.
                if (ExternalLinkHelper.isExternalAppUrl(url)) {
                    result = ExternalLinkHelper.openInExternalApp(Html53274.this, url);
                    if (result) {
                        return result;
                    }
                }

                if (scheme != null) {
                    // For example tel:123 opens the dialer with the number filled in, without
                    // calling; if there is no dialer a toast is shown and true is still returned,
                    // so the WebView never loads the tel URL.
                    if (scheme.equals("tel")) {
                        try {
                            Intent caller = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(caller);
                            lastUrl = url;
                            result = true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            result = true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    }
                }
            }

            // Reached when nothing above claimed the URL, covering http and https links and any
            // hand-off that failed.
            if (!result) {
                if (openExternally) {
                    // Open a browser to resolve link
                    try {
                        // Asset URLs always stay here; other URLs go to a browser, falling back to
                        // loading here if no browser activity exists or the attempt throws.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                ExternalLinkHelper.openInBrowser(view.getContext(), url);
                                lastUrl = url;
                                result = true;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                lastUrl = url;
                                result = true;
                            }
                        } else {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        lastUrl = url;
                        result = true;
                    }

                } else {
                    // With openExternally false, every URL except the WebView asset folder path is
                    // loaded here explicitly with true returned; that path returns false and the
                    // WebView handles it.
                    if (!url.equals("file:///android_asset/webkit/")) {
                        if (!url.equals("about:blank")) {
                            view.loadUrl(url);
                            lastUrl = url;
                        } else {
                            // about:blank reloads the previous page instead of clearing the view;
                            // lastUrl stays unchanged, so another about:blank lands on the same
                            // page.
                            view.loadUrl(lastUrl);
                        }
                        result = true;
                    }
                }
            }

            return result;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request passes through unchanged; nothing is replaced.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Handles page requests for location access and for extra database storage.
     */
    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off the page is refused immediately; with the runtime permission
            // already granted it is allowed immediately; otherwise the prompt is stored in
            // geoCallback and geoOrigin until the permission flow ends. The false third argument
            // keeps the answer from being remembered for the origin.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53274.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    //allow or deny request via the methods below.

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53274.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);
                        // OK requests the permission with code 1, which onRequestPermissionsResult
                        // answers; Cancel refuses the page straight away.
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(Html53274.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with the back key,
                        // also refuses the page so its prompt is answered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Build and show the dialog
                        new AlertDialog.Builder(Html53274.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html53274.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    // We already have permission so allow access
                    callback.invoke(origin, true, false);
                }
            } else {
                // Disallow geoLocation access to this page
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Grants twice the page's estimate, so 5,000 estimated bytes become a 10,000-byte quota,
         * regardless of currentQuota or totalUsedQuota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                              long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Code 1 is GeoChromeClient's location request; the stored prompt is allowed only when the
     * first result is PERMISSION_GRANTED, and an empty result array counts as a refusal. Both
     * stored fields are then cleared so the prompt cannot be answered twice. With no prompt
     * pending, the case falls through to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    geoCallback.invoke(geoOrigin, allowed, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    // Sets up the WebView and loads its content
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {

        // Runs the base activity setup before the views are touched.
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html53274_activity_title);

        // In order for the WebView to save cookies, we must first
        // create a CookieSyncManager.
        CookieSyncManager.createInstance(this);

        // Get reference to web content layout
        webView = (WebView) findViewById(R.id.webView1);

        // The clients are set before any loadUrl below, so even the first load reports to
        // onPageStarted and onPageFinished.
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        // Run Javascript in this browser

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Enable touch feedback of links on pages
        webView.getSettings().setLightTouchEnabled(true);
        // Allow access to local browser database
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so the databases folder is this app's own.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        // Allow access to local DOM storage
        webView.getSettings().setDomStorageEnabled(true);
        // Enable mixed content on Lollipop and above to allow for HTTPS sites that reference HTTP content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Accept 3rd party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above ECLAIR_MR1, meaning API 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The zoom buttons are never drawn; pinch gestures still zoom while zoomEnabled is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // Wide viewport plus overview mode lays a page out at its declared width and zooms out to
        // fit the screen on first load.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view its URI and MIME type; failing that, the
        // URL opens in a browser through ExternalLinkHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Set content
        // Get page from intent
        String pageId = "";
        // Source order: saved WebView state wins, then a page id from the intent, then the default
        // content string. A page id is used only when no saved state exists.
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing extra, which the check below treats like
            // an empty id.
            pageId = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && pageId != null && !pageId.equals("")) {
            String url = "file:///android_asset/Html53274" + pageId;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restore web view state
            webView.restoreState(savedInstanceState);
        } else {
            // The start URL is read from a string resource and used only on a fresh start without
            // a page id.
            webView.loadUrl(getString(R.string.Html53274_webview_content));
        }

        // Show ad if needed
        LinearLayout mAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Puts a content-placement banner into contentAdLayout from webview_main through
        // AdManager.
        AdManager.showBanner(this, mAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    // Save current web view state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores on recreation.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Process back arrow as follows:
        // If we have not reached the root document, then go back one page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list is read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53274_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Leaves the decision to the static appHelper, called with the argument "none".
        return appHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // This layout supplies webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    // Pass the lifecycle calls on to the WebView by reflection
    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes the WebView's paused work via reflection, then restarts periodic cookie syncing.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView and stops cookie syncing so neither runs while the activity is in the
        // background.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Refresh button logic
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item for the page callbacks; if a load started before the menu
        // existed, the spinner starts now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with the refresh_progress layout until onPageFinished
            // removes it.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            // A reload fires onPageStarted, which shows the spinner; the item counts as handled
            // even if webView is null.
            case R.id.refresh:
            {
                if (this.webView != null) {
                    this.webView.reload();
                }
                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
}
