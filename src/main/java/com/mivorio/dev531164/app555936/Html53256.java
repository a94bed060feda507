/*
 * Hosts an HTML archive in a WebView and decides where each link goes. Dialer, mail, map, store
 * and video links go to other apps through intents, and other URLs are loaded back into the same
 * view. onCreate configures the view, attaches the two inner client classes and starts the first
 * load. The view client and the activity share the loading flag and refreshItem, so the refresh
 * spinner appears whether the menu is built before or after a page starts loading. A geolocation
 * prompt that needs a runtime permission is held in pendingCallback and pendingOrigin until
 * onRequestPermissionsResult answers it under request code 1.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Activity that shows one HTML archive in a WebView. The first page comes from saved WebView
 * state, else from the navigation extra, else from the URL held in the content string resource.
 */
public class Html53256 extends MivorioActivity
{

    @Override
    public final String[] getActivityClasses()
    {
        // The list comes from a shared array resource, not from anything specific to this archive.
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
        return getString(R.string.Html53256_activity_title);
    }

    /**
     * Static, so one helper instance serves every instance of this activity class.
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout must contain the webView1 view that onCreate casts and configures, and the
        // contentAdLayout container used for the banner.
        setContentView(R.layout.webview_main);
    }

    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, and every use of it checks for null first.
     */
    MenuItem refreshItem;
    int cachedIndex = -1;

    private int lastIndex = -1;

	private final class ArchiveViewClient extends WebViewClient
	{
        /**
         * Holds the last URL this client routed anywhere. It starts empty and is reloaded when
         * navigation reaches about:blank.
         */
        String lastUrl = "";

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // Scheme dispatch runs only for non-empty URLs. Other URLs skip straight to the
            // general routing below.
            if (url != null && !url.equals(""))
            {
                Uri safeUri = Uri.parse(url);
                String linkScheme = null;

                if (safeUri != null)
                {
                    // The scheme is compared with equals, so the checks below match only these
                    // exact lowercase spellings.
                    linkScheme = safeUri.getScheme();
                }

                // Links the helper opens in another app are handled here
                if (ExternalLinkHelper.isExternalAppUrl(url))
                {
                    // If the helper reports that it could not open the URL, the URL continues to
                    // the scheme checks instead of being dropped.
                    if (ExternalLinkHelper.openInExternalApp(Html53256.this, url))
                    {
                        return true;
                    }
                }

                if (linkScheme != null)
                {
                    // ACTION_DIAL prefills the number without placing a call. If no dialer exists,
                    // a toast is shown and true is still returned, so the WebView does not load
                    // the tel URL and lastUrl keeps its old value.
                    if (linkScheme.equals("tel"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    else if (linkScheme.equals("mailto") || linkScheme.equals("geo") || linkScheme.equals("market"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else if (linkScheme.equals("vnd.youtube"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        }
                        catch (Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // Reached by schemes not matched above and by external-app URLs the helper did not
            // open.
            boolean handled = false;

            // forceExternal stays false as initialized here, so in this class the else branch
            // decides the routing.
            if (forceExternal)
            {
                try
                {
                    // Only non-asset URLs are handed to the browser. Packaged asset pages always
                    // stay in this view.
                    if (!URLUtil.isAssetUrl(url))
                    {
                        try
                        {
                            ExternalLinkHelper.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    }
                    else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                }
                catch (Exception ex)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            }
            else
		    {
		        // For the webkit asset directory URL the method returns false, which lets the
		        // WebView load it by itself, and lastUrl is not updated.
		        if (!url.equals("file:///android_asset/webkit/"))
		        {
		            if (!url.equals("about:blank"))
		            {
                        view.loadUrl(url);
                        lastUrl = url;
		            }
		            else
		            {
		                // A jump to about:blank reloads the last routed URL instead. For example,
		                // after page2.html was routed, about:blank loads page2.html again, and
		                // lastUrl stays unchanged.
		                view.loadUrl(lastUrl);
		            }
		            handled = true;
		        }
		    }
			return handled;
		}

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // This clears the flag that onCreateOptionsMenu reads and removes the spinner view.
            // The sync call needs the CookieSyncManager instance created in onCreate.
            loading = false;

            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (View) null);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, final Bitmap favicon)
        {
            // Setting the flag means a menu built after this point still starts the spinner.
            loading = true;

            startRefreshIndicator();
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
	}

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private boolean forceExternal = false;

	private final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size. For example, an estimate of 5,000,000 bytes yields
			// a new quota of 10,000,000, and the 2L keeps the product in long arithmetic.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

		// Code below is here to support geolocation JavaScript API
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
		    // geolocationEnabled stays false as initialized here, so each prompt reaches the final
		    // else and is denied without asking the user.
		    if (geolocationEnabled)
		    {
                // If the permission is already granted, the origin is allowed. The last argument
                // false means WebView does not remember the decision.
                if (ContextCompat.checkSelfPermission(Html53256.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // These fields are kept so the dialog listeners and onRequestPermissionsResult
                    // can answer the page later. A second prompt arriving before the first is
                    // answered overwrites them.
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // The explanation dialog is shown only when Android reports that a rationale
                    // is due, which typically follows an earlier denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53256.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String requestMessage;

                        requestMessage = getString(R.string.location_permission_request);

                        // If an explanation is required, display a dialog box.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case label in
                                        // onRequestPermissionsResult, or the pending callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html53256.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin but leaves the pending fields
                                        // set. Only onRequestPermissionsResult clears them.
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog without pressing a button also counts as a
                                // denial.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html53256.this);
                        builder.setMessage(requestMessage)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                    }
                    else
                    {
                        // Request the permission. The result will be received in onRequestPermissionResult callback.
                        ActivityCompat.requestPermissions(Html53256.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                else
                {
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
		}
	}

    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If no prompt is pending, a code-1 result falls through into the default case.
                if (pendingCallback != null && pendingOrigin != null)
                {
                    // If request is cancelled, the result arrays are empty.
                    boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    // An empty grantResults array gives false, so an interrupted request denies
                    // the origin.
                    pendingCallback.invoke(pendingOrigin, permissionGranted, false);
                    // Clearing both fields stops a later result from answering the same callback
                    // twice.
                    pendingCallback = null;
                    pendingOrigin = null;
                    return;
                }
                // Without a pending request, fall through to the default handling.
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	private boolean loading = false;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53256_activity_title);

        // This must run before the getInstance calls in onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl below, so the first page already goes
        // through them.
        webView.setWebChromeClient(new Html53256.ArchiveChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Html53256.ArchiveViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For example, package com.example gives
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party-cookie calls need API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        // Plugin state is set only on versions newer than API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons
        // stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {

                // Let another app handle the downloaded content.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Setting data and type together lets Android pick a viewer by the MIME type the
                // server reported.
                i.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex)
                {
                    // If no app handles that type, the same URL is handed to the helper instead.
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String startPage = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent, which replaces the empty
            // default.
            startPage = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        }

        // Saved state wins over a start page extra, so recreating the activity restores history
        // rather than reloading that page. A missing extra gives null, which is treated like an
        // empty one.
        if (savedInstanceState == null && startPage != null && !startPage.equals(""))
        {
        	String url = "file:///android_asset/Html53256" + startPage;
            webView.loadUrl(url);
        }
        else
        {
	        if (savedInstanceState != null)
	        {
	            webView.restoreState(savedInstanceState);
	        }
	        else
	        {
                // The string resource holds a complete URL, which is passed to loadUrl unchanged.
                String content = getString(R.string.Html53256_webview_content);
                webView.loadUrl(content);
	        }
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // If a page started loading before the menu existed, the spinner is started now.
        if (loading)
        {
            startRefreshIndicator();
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
		// The back key first walks WebView history. Default back handling runs only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

    /**
     * Starts the loading indicator on the refresh menu item.
     */
    protected final void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            // This swaps the item's icon for the progress layout. onPageFinished restores the icon
            // by setting a null action view.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		// The WebView is paused along with the activity, and cookie syncing stops until onResume
		// restarts it.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	// Invokes a no-argument WebView method by name, ignoring reflection failures.
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// getMethod finds public methods, including inherited ones. Reflection failures
				// are ignored, so the view is simply not paused or resumed.
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView history goes into the same Bundle that onCreate later passes to
		// restoreState.
		super.onSaveInstanceState(outState);
		// Saves WebView history so onCreate can restore it.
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
