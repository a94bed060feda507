/*
 * Shows one screen built around a WebView, which displays a bundled HTML page or a page restored
 * from saved state, and sends some links out to device apps. onCreate sets up the WebView
 * (JavaScript, DOM and database storage, zoom, downloads) and then chooses the first page. It uses
 * saved state first, then a navigation extra resolved under the asset folder, then a string
 * resource. PageClient tracks page loading to swap the refresh menu item for a progress view, and
 * decides for each URL whether an external app, the dialer, a browser or the WebView itself
 * handles it. ChromeClient and onRequestPermissionsResult share geoOrigin and geoCallback, so a
 * page's geolocation request can be answered once the runtime permission result arrives.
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

public class Html53298 extends MivorioActivity {
    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run first.
     */
    WebView webView;
    /**
     * Set only in onCreateOptionsMenu, which can run after the first page has already started
     * loading. pageLoading lets the menu catch up in that case.
     */
    MenuItem refreshItem;
    int unusedCounter = -1;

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
        return this.getString(R.string.Html53298_activity_title);
    }	

    /**
     * A single static policy object is shared by every instance of this screen. The "none" key
     * passed below is used exactly as written.
     */
    private static final MivorioActivity.AdHelper adPolicy = new MivorioActivity.AdHelper();
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isEnabled(this, "none");
    }

   @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Swaps the refresh item's view for the progress layout so a spinner shows while a page loads.
     * Before the menu exists this does nothing. onPageFinished restores the item by clearing its
     * action view.
     */
    protected final void disableRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53298_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The same flag also controls ChromeClient, which refuses every geolocation prompt when it
        // is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Settings to enable web storage
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" stores its databases under
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on for API 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag, zoomEnabled, drives built-in zoom, zoom support, overview mode and the wide
        // viewport together. The on-screen zoom buttons are always hidden, so only pinch gestures
        // zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        // Support zooming
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to any app that can view the URL with its MIME type. If no app
        // accepts it, the URL goes to ExternalLinkHelper.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ex) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String startUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Returns null when the extra is absent. The check below treats null and empty the
            // same way.
            startUrl = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }
        // Saved state takes priority over a navigation extra. The extra and the default content
        // are loaded only on a fresh start.
        if ((savedInstanceState != null) || (startUrl == null) || (startUrl.equals(""))) {
            // restoreState brings back the WebView's history from the bundle written in
            // onSaveInstanceState.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // With no saved state and no usable extra, the page named by a string resource is
                // loaded instead.
                startUrl = this.getString(R.string.Html53298_webview_content);
                webView.loadUrl(startUrl);
            }
        } else {
            startUrl = "file:///android_asset/Html53298" + startUrl;
            webView.loadUrl(startUrl);
        }

        // The banner goes into the contentAdLayout container at the content placement.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), 
            AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the item starts out showing the
        // progress view.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            disableRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back first steps through the WebView's history. Only when there is no page to go back to
        // does the key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The refresh item is consumed and reported as handled even when webView is null.
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // A result is answered here only if a geolocation prompt saved its origin and
                // callback. An empty grantResults array counts as denied. The third argument,
                // false, tells the WebView not to keep the decision. Both fields are then cleared
                // so a later result cannot reuse a stale callback.
                if ((geoCallback != null) && (geoOrigin != null)) {
                    boolean permissionGranted = false;
                    if (grantResults.length >= 1) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = true;
                        }
                    }
                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The WebView's history is saved after the superclass state.
        super.onSaveInstanceState(savedState);
        // The WebView's history is written to the bundle. onCreate restores it on recreation.
        webView.saveState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Invoke a WebView method by name through reflection, ignoring
     * it if the method is not available.
     *
     * @param method Method name to invoke
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            // Use reflection to call certain WebView functions - instead of using them directly - to remain
            // compatible with older devices which lack the API support.
            try {
                // getMethod finds only public methods with no parameters. When the method is
                // missing, inaccessible or throws, the call is skipped silently.
                Method reflectedMethod = WebView.class.getMethod(method);
                reflectedMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // Do nothing
            }
        }
    }

    

    private final class PageClient extends WebViewClient {
        /**
         * Holds the last URL this client loaded or handed to another app. An about:blank
         * navigation is replaced by a reload of this URL.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, restores the refresh item and writes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Starting any page load, including a redirect, puts the refresh item back into its
            // progress view.
            pageLoading = true;
            disableRefresh();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true tells the WebView this method has dealt with the URL, either by handing
         * it off or by calling loadUrl itself. Returning false lets the WebView load it normally.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            boolean externalHandled = false;

            String scheme = null;
            // Scheme handling runs only for a non-empty URL. Scheme stays null when Uri.parse
            // returns null or the URL has no scheme.
            if ((url != null) && !(url.equals(""))) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // URLs meant for external apps are tried first. If the helper reports failure,
                // externalHandled stays false and the scheme checks below still run.
                if (ExternalLinkHelper.isExternalAppUrl(url)) {
                    if (ExternalLinkHelper.openInExternalApp(Html53298.this, url)) {
                        externalHandled = true;
                        result = true;
                    }
                }

                if (!externalHandled ) {
                    if (scheme != null) {
                        // A tel URL opens the dialer with the number filled in. If that fails, a
                        // toast is shown, but the method still returns true so the WebView never
                        // tries to load the tel URL.
                        if (scheme.equals("tel")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                                result = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(Html53298.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                result = true;
                            }
                        } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                result = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                // Load same as http
                                view.loadUrl(url);
                                result = true;
                                lastUrl = url;
                            }
                        } else if (scheme.equals("vnd.youtube")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                result = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                // Load same as http
                                view.loadUrl(url);
                                result = true;
                                lastUrl = url;
                            }
                        }
                    }
                }
            }

            // Only URLs that no step above handled reach this point. With useExternalBrowser set,
            // a non-asset URL such as an http page goes to a browser, while an asset URL stays in
            // the WebView. Any failure falls back to loading the URL in place.
            if (!result) {
                if (useExternalBrowser) {
                        try {
                            if (!URLUtil.isAssetUrl(url)) {
                                try {
                                    ExternalLinkHelper.openInBrowser(view.getContext(), url);
                                    result = true;
                                    lastUrl = url;
                                } catch (android.content.ActivityNotFoundException ex) {
                                    view.loadUrl(url);
                                    result = true;
                                    lastUrl = url;
                                }
                            } else {
                                view.loadUrl(url);
                                result = true;
                                lastUrl = url;
                            }
                        } catch (Exception e) {
                            // Load same as http
                            view.loadUrl(url);
                            result = true;
                            lastUrl = url;
                        }

                }
                else if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    result = true;
                }
            }
            return result;
        }

    }

    /**
     * Together with geoCallback, holds one pending geolocation request between the prompt in
     * ChromeClient and the result in onRequestPermissionsResult.
     */
    private String geoOrigin = null;
    private GeolocationPermissions.Callback geoCallback = null;

    private final class ChromeClient extends WebChromeClient {
        // Grant databases twice their estimated size when they exceed their quota
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the estimated size, so an estimate of 5 MB gives a 10 MB
            // quota. The current quota and total usage are ignored.
            long maxSize = estimatedSize * 2;
            quotaUpdater.updateQuota(maxSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If the location permission is already granted, the else branch allows the
                // request at once without any prompt.
                if (ContextCompat.checkSelfPermission(Html53298.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Need to ask for permission; save geo info
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system suggests a rationale, a dialog explains the request first.
                    // OK asks for the permission, and the answer arrives in
                    // onRequestPermissionsResult. Cancel, or dismissing the dialog, denies the
                    // request straight away through the saved callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53298.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = Html53298.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Tell them location access was rejected
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53298.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                                }

                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new  DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53298.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Without a rationale, the permission is requested directly, and the saved
                        // origin and callback wait for the result.
                        ActivityCompat.requestPermissions(Html53298.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation turned off, every origin is denied and nothing is saved.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Matched in onRequestPermissionsResult to link a permission result to the pending geolocation
     * request.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    private int pendingCode = -1;
    private boolean useExternalBrowser = false;

    /**
     * Set and cleared by PageClient and read when the menu is built, so the refresh item reflects
     * a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Read once in onCreate to set up every zoom-related WebView setting.
     */
    private boolean zoomEnabled = true;
}
