/*
 * Shows HTML content in a WebView, starting from a page named in the launching intent, from saved
 * history, or from a string resource. onCreate configures the WebView and attaches two clients.
 * ArchiveWebViewClient decides which links leave the app and which stay in the view, and it
 * switches the refresh menu item between a progress view and its normal state. ArchiveChromeClient
 * grows storage quotas and runs the location-permission flow, which keeps a pending callback and
 * origin in fields until onRequestPermissionsResult answers them. The lifecycle overrides pause
 * and resume the WebView and cookie syncing, and save the navigation history into the
 * instance-state bundle.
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

public class Html53259 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;

    int pendingIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading sends non-asset URLs to an external browser instead of
     * loading them in the view.
     */
    private boolean openExternally = false;
    private boolean isLoading = false;
    /**
     * Read both when onCreate configures the WebView and when a page asks for location; when
     * false, every location prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending location callback and its origin while the runtime permission
     * request is open; onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; if the
     * method is missing or the call throws, nothing happens, and nothing is done while webView is
     * null.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                //call the method on the webview instance
                WebView.class.getMethod(name).invoke(webView);
            }
            //ignore any failures of these calls.
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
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
        return getString(R.string.Html53259_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return Html53259.helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout; onPageFinished removes it
     * again by setting a null action view.
     */
    protected final void showLoadingState() {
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

        setActivityTitle(R.string.Html53259_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        // The WebView needs this setting as well as the permission prompt handled in
        // ArchiveChromeClient for pages to receive location.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebSQL database storage into this package's private databases directory, built
        // from the package name at run time.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These settings and the third-party cookie call exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, the zoom support flag, overview mode and the wide viewport
        // together; on-screen zoom buttons stay hidden even when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView itself; the URL is handed to another app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Asks for an app that can view this URL with the reported MIME type; if no app
                // matches, ActivityNotFoundException sends the URL to
                // ExternalLinkHelper.openInBrowser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Stays empty or becomes null when the intent has no NAVIGATION_PAGE extra; both cases
        // fall through to the else branch.
        String externalPage = "";

        Intent startIntent = getIntent();
        if (startIntent != null) {
            externalPage = startIntent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }

        // Saved state takes priority over a page passed in the intent, so the saved history is
        // restored when the activity is recreated.
        if ((savedInstanceState == null) && (externalPage != null) && !externalPage.equals("")) {
            String assetPath = "file:///android_asset/Html53259" + externalPage;
            webView.loadUrl(assetPath);
        } else {
            if (savedInstanceState != null) {
                // Restores the back/forward history that onSaveInstanceState stored through
                // webView.saveState.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html53259_webview_content));
            }
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Returning true from shouldOverrideUrlLoading means this client has dealt with the URL;
     * returning false lets the WebView load it itself.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL sent elsewhere or loaded here; an about:blank navigation reloads it instead,
         * and it starts empty.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag keeps onCreateOptionsMenu from showing the progress view again
            // after this page is done.
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Writes the cookies for the finished page to storage now, without waiting for the
            // periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag covers the case where the menu does not exist yet: showLoadingState does
            // nothing while refreshItem is null, and onCreateOptionsMenu checks isLoading later.
            isLoading = true;
            showLoadingState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Special schemes are checked first; a null or empty URL skips straight to the general
            // handling below.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // When the helper cannot open the URL, it goes on to the scheme checks.
                if (ExternalLinkHelper.isExternalAppUrl(url)) {
                    if (ExternalLinkHelper.openInExternalApp(Html53259.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {
                    // tel links open the dialer with the number filled in, without placing the
                    // call; if that fails, a toast reports it and the link still counts as
                    // handled, so the WebView never loads it.
                    if (scheme.equals("tel")) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(callIntent);
                            lastUrl = url;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            // If no app can open a mailto, geo or market link, the WebView loads
                            // the URL itself as a fallback.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        return true;
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            // YouTube deep links follow the same rule: try a viewing app first,
                            // and load the URL in the view if none exists.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        return true;
                    }
                }
            }

            boolean handled = false;

            // Assets always open in the view, and any failure while opening a URL externally also
            // falls back to the view, so this branch always reports the URL as handled.
            if (openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinkHelper.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException activityNotFound) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else {
                // This asset URL is the only one in this branch that is returned unhandled, which
                // lets the WebView load it by itself.
                if (!url.equals("file:///android_asset/webkit/")) {
                    // An about:blank navigation is replaced by a reload of lastUrl, so the view
                    // does not end on an empty page.
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    handled = true;
                }
            }
            return handled;
        }

    }

    /**
     * Handles browser-level requests: database quota growth and location permission prompts.
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB sets the quota to
            // 10 MB, without regard to currentQuota or totalUsedQuota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(
                        Html53259.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Kept in fields because the answer comes back later, either through the
                    // dialog buttons or through onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Android gives a true rationale flag after the user has already refused once,
                    // so this path explains the request before asking again.
                    if (ActivityCompat.
                            shouldShowRequestPermissionRationale(Html53259.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page without storing the choice; the
                                        // third argument false means the WebView asks again next
                                        // time.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the value onRequestPermissionsResult
                                        // matches to find the pending geolocation callback.
                                        ActivityCompat.requestPermissions(Html53259.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html53259.this);
                        alertDialogBuilder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onDialogClick)
                                .setNegativeButton(android.R.string.cancel, onDialogClick)
                                .setOnCancelListener(onDialogCancel);

                        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Html53259.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    // The permission is already granted, so the page gets location at once, but
                    // the decision is not stored for the origin.
                    callback.invoke(origin, true, false);
                }
            } else {
            callback.invoke(origin, false, false);
        }
    }
}

@Override
protected void onDestroy() {
        super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView's history into the same bundle that onCreate passes to restoreState.
        webView.saveState(bundle);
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
protected void onResume() {
        super.onResume();
        // Pauses and resumes the WebView together with the activity, through the reflective
        // helper, so a failed call is ignored.
        callWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground and stops in onPause.
        CookieSyncManager.getInstance().startSync();
        }

@Override
protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu is built after pages may already be loading, so the progress view is applied
        // here if a load is still running.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
        showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
        }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and leaves the activity only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        webView.goBack();
        return true;
        }
        return super.onKeyDown(keyCode, event);
        }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
        if (webView != null) {
                    webView.reload();
        }
        return true;
default:
        return super.onOptionsItemSelected(item);
        }
        }

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
        case 1: {
        // If request is cancelled, the result arrays are empty.
        if (geoCallback != null && geoOrigin != null) {
        // If the request was interrupted, grantResults is empty and the page is denied location.
        boolean geoAllowed = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        geoCallback.invoke(geoOrigin, geoAllowed, false);
        // Clearing the pair means a later result with code 1 finds nothing pending; it then falls
        // through to the default branch and goes to the superclass.
        geoCallback = null;
        geoOrigin = null;
        break;
        }
        }
// Results for any other request code, and code 1 with no pending callback, are passed to the
// superclass.
default:
        super.onRequestPermissionsResult(requestCode, permissions,
        grantResults);
        }
        }

        }
