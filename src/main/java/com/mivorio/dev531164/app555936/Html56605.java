/*
 * Hosts a WebView that shows bundled HTML from the app's assets or a configured start page, and
 * routes link taps, downloads and geolocation prompts. onCreate configures the view, attaches
 * ChromeClient and WebPageClient, then loads a page named in the launching Intent, restores saved
 * history, or falls back to a string resource. WebPageClient flips the shared loading flag, so the
 * refresh menu item can show a spinner even when the menu is built after loading began. A deferred
 * geolocation prompt keeps its callback and origin in fields until the runtime permission result
 * comes back through onRequestPermissionsResult.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.View;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html56605 extends MivorioActivity
{
	/**
	 * Request code that onRequestPermissionsResult matches to answer the deferred geolocation
	 * callback.
	 */
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

	/**
	 * -1 means not yet resolved; onCreate fills it in once.
	 */
	int appId = -1;
	
	private static MivorioActivity.AdHelper permissionHelper = new MivorioActivity.AdHelper();

	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu and null before then, so every use checks it first.
	 */
	MenuItem refreshItem;
	
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{	
			// Grants twice the page's estimate, e.g. an estimate of 5 MB gives a 10 MB quota; the
			// current and used quotas are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		// Check a geolocation policy and optionally prompt the user before allowing geolocation calls a page
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// When disabled, the origin is denied at once; when the permission is already held, it
			// is granted at once; otherwise the answer waits on the user. The last argument false
			// means the WebView will prompt again next time.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html56605.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Kept so the dialog buttons or onRequestPermissionsResult can answer the page
					// later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// Shows this activity's own explanation first; only the OK button goes on to
					// the system permission request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html56605.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html56605.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining here answers the page directly, without asking the
									// system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						
						// Dismissing the dialog with back or an outside tap counts as a refusal,
						// so the page is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Html56605.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener);
						
						builder.create().show();
						
					}
					else
					{
						ActivityCompat.requestPermissions(Html56605.this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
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

	private final class WebPageClient extends WebViewClient
	{
		/**
		 * Last URL this client loaded or handed off; a later navigation to about:blank reloads it
		 * instead.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Set again in onPageStarted; onCreateOptionsMenu reads it to restore the spinner.
			loading = false;
			
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (View) null);
			
			// Flushes cookies after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true means this method dealt with the navigation itself; false lets the
			// WebView load the URL.
			boolean handled = false;
			
			Uri u = null;
			String scheme = null;

			// Check for a tel protocol and handle it separately
			if (url != null && !url.equals("")) {
				u = Uri.parse(url);
				if (u != null)
				    scheme = u.getScheme();
				// Checked before any scheme matching; if the helper cannot open the URL, the
				// scheme checks below still run.
				if (ExternalLinkHelper.isExternalAppUrl(url))
			    {
			    	if (ExternalLinkHelper.openInExternalApp(Html56605.this, url))
			    		return true;
			    }
			    if (scheme != null) {
				    // Opens the dialer with the number filled in rather than placing a call; on
				    // failure a toast is shown and true is still returned, so the WebView never
				    // tries to load the tel URL.
				    if (scheme.equals("tel"))
				    {
				    	try
				    	{
				    		Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					        startActivity(telIntent);
					        lastUrl = url;
				            return true;
				    	}
				    	catch (Exception e)
				    	{
				    		Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
				    		return true;
				    	}
				    }
				    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market") ) {
				    	// If no app can view the URL, it is loaded in the WebView instead.
				    	try {
				    		Intent mailItent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    		startActivity(mailItent);
				    		lastUrl = url;
				    		return true;
				    	}
				    	catch (Exception e) {
				    		view.loadUrl(url);
				    		lastUrl = url;
				    		return true;
				    	}
				    }
				    else if (scheme.equals("vnd.youtube")) {
				    	// Same fallback as above: without a matching app, the WebView loads the
				    	// URL.
				    	try {
				    		Intent youtubeItent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    		startActivity(youtubeItent);
				    		lastUrl = url;
				    		return true;
				    	}
				    	catch (Exception e) {
				    		view.loadUrl(url);
				    		lastUrl = url;
				    		return true;
				    	}
				    }
			    }
			}
		
			// With external opening on, non-asset links go to the browser helper, while asset
			// pages and any failures stay in the WebView.
			if (openExternally)
			{
				try {
					if (URLUtil.isAssetUrl(url) == false) {
						try {
							Context ctx = view.getContext();
							ExternalLinkHelper.openInBrowser(ctx, url);
							handled = true;
							lastUrl = url;
						} catch (final ActivityNotFoundException exception) {
								view.loadUrl(url);
								handled = true;
								lastUrl = url;
						}
					} else {
						view.loadUrl(url);
						handled = true;
						lastUrl = url;
					}
				}
				catch (Exception e) {
					view.loadUrl(url);
					handled = true;
					lastUrl = url;
				}
			}
			else
			{
				// Leave the asset path to the WebView itself
				if (!url.equals("file:///android_asset/webkit/"))
				{
					// A navigation to about:blank is replaced by reloading lastUrl.
					if (!url.equals("about:blank"))
					{
						view.loadUrl(url);
						lastUrl = url;
					}
					else
						view.loadUrl(lastUrl);
					
					handled = true;
				}
			}

			// Ends up false only when external opening is off and the URL is exactly the asset
			// webkit path.
			return handled;
		}
	}

	private int mode = -1;
	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to an external browser.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Read by onCreate for the WebView setting and by ChromeClient for each prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Non-null only between a deferred geolocation prompt and its permission result.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a method that is
	 * absent or fails is skipped without error, and nothing happens before onCreate sets webView.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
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
	public final String[] getActivityClasses()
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
		return getString(R.string.Html56605_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the shared static permissionHelper.
		return permissionHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Swaps the refresh item's view for the progress layout; onPageFinished puts the plain item
	 * back with a null action view.
	 */
	protected final void startRefreshIndicator()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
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
		
	    // Resolved only once per activity instance.
	    if (appId == -1)
			appId = StationNameResolver.resolveIndex(this);
	    
		setActivityTitle(R.string.Html56605_activity_title);
		
		// Initialize CookieSyncManager so that we can manage cookies.
        CookieSyncManager.createInstance(this);

		// The view comes from the webview_main layout set in setContentLayout.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// Indicate whether geolocation should be enabled or not.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebPageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);

		// Builds the app's private databases directory, e.g. package a.b gives
		// /data/data/a.b/databases/.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);
	
		// Mixed-content mode and third-party cookie acceptance are API 21 calls, so older releases
		// skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zooming follows the zoomEnabled setting.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes to an app that can view its MIME type; if none exists, the URL goes to
		// the browser helper.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					Context ctx = webView.getContext();
					ExternalLinkHelper.openInBrowser(ctx, url);
				}
			}
		});

		// Defaults to empty so that, without an Intent, the saved-state or string-resource branch
		// is taken.
		String newsSelfContentPage = "";
		Intent mainActivityIntent = getIntent();
		if (mainActivityIntent != null) {
			newsSelfContentPage = mainActivityIntent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && newsSelfContentPage != null && !newsSelfContentPage.equals("")) {
			newsSelfContentPage = "file:///android_asset/" + "Html56605" + newsSelfContentPage;
			webView.loadUrl(newsSelfContentPage);
		} else if (savedInstanceState != null) {
			// Restores the history written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html56605_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// If loading started before the menu existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshIndicator();
		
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
	    // Back steps through WebView history first and falls to the default handling only when no
	    // history is left.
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
		switch (item.getItemId())
		{
		// Returns true even when webView is null, so the event is still consumed.
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			return true;
	    }
	
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses the WebView and stops background cookie syncing while the activity is not
		// visible.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_REQUEST_FINE_LOCATION:
			if (pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				// An empty result array, as when the request is interrupted, counts as a denial.
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// Fields are cleared after answering so a later result without a pending prompt
				// goes to the default branch.
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// Without a pending request, fall through to the default handling
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Mirrors onPause: resumes the WebView and cookie syncing.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView's history is added to the same bundle that onCreate later passes to
		// restoreState.
		super.onSaveInstanceState(outState);
		// Save the current state of the WebView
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
