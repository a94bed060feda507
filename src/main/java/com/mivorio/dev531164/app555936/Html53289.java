/*
 * Shows HTML in a WebView. The content is restored history, a bundled asset page named by an
 * intent extra, or a default URL from a string resource. onCreate configures the WebView with a
 * chrome client and a view client. The chrome client grows storage quotas and routes geolocation
 * prompts through the runtime location permission. The view client drives the refresh animation
 * from the loading state and sends links to the dialer, other apps, the browser or the WebView
 * itself. A pending geolocation prompt is shared through geoCallback and geoOrigin between the
 * chrome client and onRequestPermissionsResult, which are linked by request code 1.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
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

public class Html53289 extends MivorioActivity
{
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every action-view change first
     * checks it for null.
     */
    MenuItem refreshItem;
    int savedIndex = -1;
    private static AdHelper helper = new AdHelper();

    private int index = -1;
    /**
     * With the value false set here, links that no scheme rule handles are loaded inside the
     * WebView rather than handed to the browser.
     */
    private boolean externalLinks = false;
    /**
     * Lets onCreateOptionsMenu start the refresh animation when a page began loading before the
     * menu existed.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting is left off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt that is waiting on the rationale dialog or the permission
     * request, so the answer can be delivered later.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName)
    {
        if(webView != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included; a missing method
                // or an exception thrown inside the call is caught and dropped, so the call
                // silently does nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {

            }
            catch(InvocationTargetException e) {

            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html53289_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh item's view with a progress layout; onPageFinished restores it by
     * setting the action view back to null.
     */
    protected final void startRefreshAnimation()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup Action Bar
        setActivityTitle(R.string.Html53289_activity_title);

        // getInstance is later called in onPause, onResume and onPageFinished, and it only works
        // once createInstance has run, so this call comes first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());

        // Only the WebView setting depends on this flag; the chrome client still receives prompts
        // and answers them from the same flag.
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin setting is applied only on API levels above 7.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; when none
        // exists, the URL goes to the browser helper instead.
        webView.setDownloadListener(new DownloadListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex)
                {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is missing, and the check below treats null
        // the same as an empty name.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null)
            pageName =  intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");

        // Saved history wins over the page extra; a missing or empty page extra means this is the
        // main page, which loads the default content on a fresh start.
        if(savedInstanceState != null || pageName == null || pageName.equals(""))
        {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
            webView.loadUrl(getString(R.string.Html53289_webview_content));
        }
        else
        {
            String fileName = "file:///android_asset/" + "Html53289" + pageName;
            webView.loadUrl(fileName);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted can fire before the menu exists, so a load that is already in progress
        // gets its animation here.
        if (loading) {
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
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        // Back walks the WebView history first; only when there is no history does the default
        // handling run, which can close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            consumed = true;
        }
        else
        {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // The item counts as handled even when the WebView is null.
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The WebView pause is invoked by name through reflection, and cookie syncing stops while
        // the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            // Code 1 matches the permission requests issued by HtmlChromeClient.
            case 1:
            {
                if (geoCallback != null && geoOrigin != null)
                {
                    // An empty result array, as when the request is interrupted, counts as a
                    // denial.
                    boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Clearing the pending prompt keeps a later permission result from answering
                    // the same origin twice.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            }
            // Without a pending geolocation request the result goes to the default handling
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirrors onPause: the WebView resumes through reflection and cookie syncing restarts.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);
        // The WebView history is written to the bundle; onCreate reads it back on recreation.
        webView.saveState(saveState);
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

    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the size the page estimates, whatever the current quota is;
            // an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Every answer passes retain=false, so the WebView asks again on the next request
            // instead of remembering the decision.
            if(geolocationEnabled)
            {
                // When the location permission is already granted, the origin is allowed at once
                // without any dialog.
                if(ContextCompat.checkSelfPermission(Html53289.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When Android asks for a rationale, a dialog explains the need first: OK
                    // requests the permission, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53289.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html53289.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };


                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53289.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
                    }
                    else
                    {
                        // With no rationale needed, the system request is shown directly, and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html53289.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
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

    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * Records the last URL handed off or loaded so that a later about:blank navigation can be
         * replaced by it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading state, stops the spinner and flushes cookies to storage once a
            // page is done.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Sets the loading flag before starting the animation so that a menu created later
            // still starts it.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @SuppressWarnings("deprecation")
        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	boolean consumed = false;
        	
        	// Scheme handling runs only for a non-empty URL; otherwise the URL falls through to
        	// the generic handling below.
        	if(url != null && !url.equals(""))
        	{
        	Uri parsed = Uri.parse(url);
        	String scheme = null;
        	if(parsed != null)
        		scheme = parsed.getScheme();

            //Known navigation links are handled by the helper
            if(ExternalLinkHelper.isExternalAppUrl(url) && ExternalLinkHelper.openInExternalApp(Html53289.this, url))
                return true;

                //Look for embedded scheme's that should launch another app
                if(scheme != null)
                {
                    // tel: links open the dialer with the number filled in; if no dialer exists, a
                    // toast is shown and the link is still consumed, so the WebView never tries to
                    // load it.
                    if(scheme.equals("tel"))
                    {
                        String telNumber = url;

                        try
                        {
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
                            startActivity(i);
                            lastUrl = url;
                            consumed = true;
                        }
                        catch(Exception e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            consumed = true;
                        }
                    }
                    else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
                    {
                        // mailto, geo and market links go to a viewing app; if none is installed,
                        // the WebView loads the URL itself.
                        try
                        {
                            Intent e = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(e);
                            lastUrl = url;
                            consumed = true;
                        }
                        catch(Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            consumed = true;
                        }
                    }
                    else if(scheme.equals("vnd.youtube"))
                    {
                        // vnd.youtube links follow the same rule: a viewing app first, then the
                        // WebView.
                        try
                        {
                            Intent e = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(e);
                            lastUrl = url;
                            consumed = true;
                        }
                        catch(Exception e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            consumed = true;
                        }
                    }
                }
            }

            //Remaining links are opened externally or loaded in the WebView
        	if(!consumed)
        	{
        		// In external mode, non-asset URLs go to the browser and bundled asset URLs stay
        		// in the WebView; any failure falls back to loading in the WebView.
        		if(externalLinks)
        		{
        			try
        			{
        				if(!URLUtil.isAssetUrl(url))
        				{
        					try
        					{
        						ExternalLinkHelper.openInBrowser(view.getContext(), url);
                                lastUrl = url;
        						consumed = true;
        					}
        					catch (android.content.ActivityNotFoundException ex)
        					{
		    					view.loadUrl(url);
                                lastUrl = url;
		    					consumed = true;
        					}
        				}
        				else
        				{
        					view.loadUrl(url);
                            lastUrl = url;
        					consumed = true;
        				}
        			}
        			catch(Exception ex)
        			{
        				view.loadUrl(url);
                        lastUrl = url;
        				consumed = true;
        			}
        		}
        		else
        		{
        			// This webkit asset URL returns false, which leaves it to the WebView's own
        			// loading.
        			if(!url.equals("file:///android_asset/webkit/"))
					{
						if(!url.equals("about:blank"))
                        {
                            // Loading the URL here and returning true stops the WebView from
                            // loading it a second time itself.
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                        else
                        {
                            view.loadUrl(lastUrl);
                        }
						consumed = true;
					}
	        	}
        	}
	        return consumed;
        }
    }
}
