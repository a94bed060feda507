/*
 * Shows bundled HTML pages in a WebView inside an activity that gives the base class its title,
 * type, layout and ad setting. onCreate sets up the WebView with a chrome client for database
 * quotas and geolocation prompts, and a page client that decides where each clicked link goes. It
 * then loads a page named by the launching intent, or the saved WebView state, or a default URL
 * from resources. Page start and finish callbacks set pageLoading and swap the refresh item's
 * spinner, and onCreateOptionsMenu reads that flag if the menu appears mid-load. A geolocation
 * prompt that needs the runtime permission stores its callback and origin in two fields until
 * onRequestPermissionsResult receives request code 1.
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

public class Html53266 extends MivorioActivity {

    /**
     * Static, so one instance is shared by every activity of this class; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();

    int spare = -1;
    WebView webView;
    MenuItem refreshItem;

    private int pendingIndex = -1;
    /**
     * When true, links other than asset URLs go to an outside browser rather than being loaded in
     * this WebView.
     */
    private boolean openExternally = false;
    /**
     * Raised in onPageStarted and lowered in onPageFinished; lets a menu created during a load
     * show the spinner.
     */
    private boolean pageLoading = false;

    /**
     * Controls both the WebView geolocation setting and the prompt logic; while false, each
     * geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag feeds all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Parks the WebView's geolocation callback and origin during a permission request;
     * onRequestPermissionsResult answers through them and then nulls both.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String methodname) {
        // getMethod sees only public methods, inherited ones included, so the lifecycle calls are
        // found by name; if lookup fails, nothing is called.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodname);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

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
        return getString(R.string.Html53266_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    protected final void startRefreshAnimation() {
        // Does nothing until the options menu has been inflated and refreshItem is set.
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
        super.setActivityTitle(R.string.Html53266_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path comes from the package name, e.g. package "a.b" yields
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both the mixed-content mode and the third-party cookie setting need Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom may be on, but its on-screen buttons are hidden, so only pinch zoom
        // remains.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is offered to any app that views its URL and MIME type; with no such
                // app, the browser helper gets the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = this.getIntent();

        if (intent != null) {
            // A missing extra comes back as null, hence the null test next to the empty-string
            // test.
            pageName = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Html53266" + pageName;

            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // With no page name and no saved state, the URL stored in the string resource is
            // loaded.
            webView.loadUrl(getString(R.string.Html53266_webview_content));
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev531164.app555936.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Stored so page callbacks can change its action view; a load already in progress gets its
        // spinner started here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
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

        // Back goes through the WebView's history first and reaches default handling only when no
        // earlier page exists.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // A reload fires onPageStarted, which turns the spinner on; the item is
                    // reported handled either way.
                    webView.reload();
                }
                handled = true;

                break;
            default:
                handled = super.onOptionsItemSelected(item);

                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView after the activity and halts cookie syncing until onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            // Code 1 belongs to the geolocation prompt. An empty results array is treated as a
            // denial, and the final false stops the WebView from retaining the answer.
            case 1: {
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    boolean granted = grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                    // Nulling both fields keeps a later result from answering the same callback
                    // again.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    break;
                }
                // No pending location request: falls through to the superclass
            }
            // Other codes, or code 1 with no parked callback, go to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counterpart of onPause: resume the WebView and restart cookie syncing.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the back/forward list in the bundle that onCreate later passes to restoreState.
        webView.saveState(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota overflow sets the limit to twice the estimated size, e.g. an estimate of
            // 3 MB becomes 6 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // Feature off means deny, permission already held means grant, otherwise store the
            // callback and request the permission.
            if (geolocationEnabled) {
                int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Html53266.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // If a rationale is due, a dialog comes first: OK requests with code 1, while
                    // Cancel or dismissing denies through the stored callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53266.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53266.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53266.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale needed: request immediately; the answer reaches
                        // onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Html53266.this,
                                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    // Already permitted: grant at once, without keeping the callback, and without
                    // the WebView retaining the answer.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Last URL loaded or handed off by this client; an about:blank navigation reloads this URL
         * instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                // Setting a null action view drops the spinner and brings back the plain refresh
                // icon.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Cookies are flushed to storage when each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Fires for every load, reloads included; harmless before the menu exists.
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are ignored
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result means this method dealt with the URL itself, sometimes via loadUrl;
            // false lets the WebView proceed normally.
            Uri urlUri = null;
            String scheme = null;
            boolean handled = false;

            if (url != null && !url.equals(""))
            {
                urlUri = Uri.parse(url);

                if (urlUri != null) {
                    scheme = urlUri.getScheme();
                }
                // Let the link helper take links it recognizes
                if (ExternalLinkHelper.isExternalAppUrl(url)) {
                    // If the helper cannot open the link, handling falls through to the scheme
                    // checks.
                    if (ExternalLinkHelper.openInExternalApp(Html53266.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                   // ACTION_DIAL only fills in the number without calling; if no dialer exists a
                   // toast appears and the link is still consumed.
                   if (scheme.equals("tel")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            
                            return true;
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        // Treated like the schemes above: hand off to a viewer, or load in place
                        // when that fails.
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            
                            return true;
                        }
                    }
                }
            }

            // Every URL that the scheme checks did not consume lands here, including ones whose
            // scheme matched none of them.
            if (openExternally) {
                try {
                    // Bundled asset URLs stay in this WebView even when external mode is on.
                    if (URLUtil.isAssetUrl(url)) {
                        view.loadUrl(url);
                        lastUrl = url;
                        
                        handled = true;
                    } else {
                        try {
                            ExternalLinkHelper.openInBrowser(view.getContext(), url);
                            lastUrl = url;

                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            
                            handled = true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    
                    handled = true;
                }
            } else {
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    handled = true;
                } else {
                    handled = false;
                }
            }

            return handled;
        }
    }
}
