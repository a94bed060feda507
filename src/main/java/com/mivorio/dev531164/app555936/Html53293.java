/*
 * Hosts a WebView screen that shows bundled HTML pages or a configured start page, with page-load
 * progress shown on a refresh menu item. onCreate configures the WebView and attaches PageClient
 * for navigation and loading state, and ChromeClient for storage quotas and geolocation prompts.
 * It then picks the first page from saved state, an intent extra or a string resource. PageClient
 * and onCreateOptionsMenu share pageLoading and refreshItem, so the spinner appears whichever of
 * the two happens first. A geolocation prompt that needs a runtime permission parks its callback
 * and origin in fields until onRequestPermissionsResult answers it.
 */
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
import android.support.v4.content.ContextCompat;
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

public class Html53293 extends MivorioActivity {

    /**
     * Static, so one helper serves every instance of this activity; shouldShowAds asks it about
     * the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html53293_activity_title);
    }

    int extraIndex = -1;
    private int initialIndex = -1;

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    WebView webView;

    /**
     * When true, shouldOverrideUrlLoading sends ordinary links to an outside browser; when false,
     * navigation stays in this WebView.
     */
    private boolean externalLinks = false;

    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given in
     * onGeolocationPermissionsShowPrompt; while false, every origin is denied location.
     */
    private boolean locationEnabled = false;

    /**
     * Drives five zoom and viewport settings together in onCreate, so they are switched as a
     * group.
     */
    private boolean zoomEnabled = true;

    /**
     * Null until onCreateOptionsMenu runs; each use checks for null because page callbacks can
     * fire before the menu exists.
     */
    MenuItem refreshItem;

    protected final void showLoading() {
        // Swaps the refresh icon for a progress layout; onPageFinished puts the icon back by
        // clearing the action view.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private final class PageClient extends WebViewClient {

        /**
         * Last URL this client handled; starts empty and is reloaded when a link asks for
         * about:blank.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Flushes cookies gathered during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showLoading();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The default returns null, so the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // True tells the WebView the app dealt with the URL; false lets the WebView load it by
            // its own handling.
            boolean handled = false;

            // A null or empty URL skips all scheme-specific handling below.
            if (url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // Checked before any scheme; if the helper opens the URL nothing else runs,
                // otherwise the URL continues to the checks below.
                if (ExternalLinkHelper.isExternalAppUrl(url)) {
                    handled = ExternalLinkHelper.openInExternalApp(Html53293.this, url);
                    if (handled) {
                        return handled;
                    }
                }

                if (scheme == null) {
                    // Just leave handled as false and allow the code below to handle the action
                } else if (scheme.equals("tel")) {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                    // call; when no app can take it, a toast is shown and the URL still counts as
                    // handled, so the WebView never loads a tel: link.
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        handled = true;
                        lastUrl = url;
                        return handled;
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        handled = true;
                        return handled;
                    }
                } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                    // If no app accepts the intent, the WebView loads the URL itself as a
                    // fallback.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        handled = true;
                        lastUrl = url;
                        return handled;
                    } catch (Exception e) {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                        return handled;
                    }
                } else if (scheme.equals("vnd.youtube")) {
                    try {
                        // Same pattern as the mailto, geo and market branch: an app first, the
                        // WebView as fallback.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        handled = true;
                        lastUrl = url;
                        return handled;
                    } catch (Exception e) {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                        return handled;
                    }
                }
            }

            if (externalLinks) {

                try {
                    // Asset URLs always stay in this WebView; other URLs go to the browser, and if
                    // no browser activity exists they are loaded here.
                    if (!(URLUtil.isAssetUrl(url))) {

                        // This call can throw an ActivityNotFoundException exception
                        try {
                            ExternalLinkHelper.openInBrowser(view.getContext(), url);
                            handled = true;
                            lastUrl = url;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        }

                    } else {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                    }
                } catch (Exception e) {
                    // Catches anything else thrown in this branch, including by isAssetUrl, and
                    // loads the URL here.
                    view.loadUrl(url);
                    handled = true;
                    lastUrl = url;
                }

            } else {

                // Returning false for this exact URL leaves loading to the WebView's own handling.
                if (url.equals("file:///android_asset/webkit/")) {
                    handled = false;
                } else if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    handled = true;
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                    handled = true;
                }

            }

            return handled;
        }

    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota; the
            // current quota and total usage are not considered.
            long newQuota = 2 * estimatedSize;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (locationEnabled) {
                // Runtime permission is checked only when location is enabled; an already granted
                // permission answers the page at once.
                if (ContextCompat.checkSelfPermission(Html53293.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Saved because the answer arrives later, from the dialog or
                    // onRequestPermissionsResult; a newer prompt overwrites an older pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53293.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);
                        // OK asks the system for the permission, with the answer arriving in
                        // onRequestPermissionsResult; Cancel denies the page directly.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53293.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_BASE + 0);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog denies, so the page's request is not left
                        // unanswered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53293.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html53293.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_BASE + 0);
                    }
                } else {
                    // The third argument false means the decision is not retained, so the page is
                    // asked again on later requests.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Request code for the location permission; onRequestPermissionsResult matches REQ_BASE + 0.
     */
    private static final int REQ_BASE = 1;

    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            // The break sits inside the if, so a result with no pending callback falls through to
            // the default branch and goes to the superclass.
            case (REQ_BASE + 0): {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    // An empty grantResults counts as denied.
                    boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Cleared so a later result cannot answer the same callback twice.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Calls a no-argument WebView method by name through reflection; if the method is missing or
     * cannot be invoked, the call is silently skipped.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53293_activity_title);

        // Initialize the CookieSyncManager
        CookieSyncManager.createInstance(this);

        //
        // Use a WebView to display HTML content
        //
        webView = (WebView) findViewById(R.id.webView1);

        // Clients are attached before any page loads, so the first load already reports progress
        // and intercepts links.
        webView.setWebChromeClient(new ChromeClient());

        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: for a package p the path becomes /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both settings exist only from API 21, so older devices keep their default mixed-content
        // and cookie behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that views the URL with its MIME type; if none exists,
        // the URL is opened in a browser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        //
        // Load the default page, or a page passed via an intent (menu or script navigation)
        //
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Null when the extra is absent; the checks below treat null and empty alike.
            url = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && url != null && !url.equals("")) {
            url = "file:///android_asset/" + "Html53293" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // The history saved in onSaveInstanceState wins over a requested page.
            webView.restoreState(savedInstanceState);
        } else {
            // First launch without an extra loads the start page named in a string resource.
            webView.loadUrl(getString(R.string.Html53293_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Places a banner ad in the content area below the WebView.
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a load that started before the menu existed, when onPageStarted found no item to
        // update.
        if (pageLoading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        // Back first walks the WebView's history; only when no page is left does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.refresh:
                if (webView != null) {
                    // Reloads the current page; the item counts as handled even when no WebView
                    // exists.
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused after the activity, and cookie syncing stops until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes and cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back and forward history in the bundle that onCreate hands to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
