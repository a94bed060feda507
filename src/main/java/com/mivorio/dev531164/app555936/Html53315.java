/*
 * Hosts one WebView that shows bundled HTML pages and sends some links out to other apps according
 * to their scheme. onCreate configures the WebView and attaches a chrome client and a page client.
 * It then restores saved state, or loads a start URL built from an intent extra or taken from a
 * string resource. The page client sets the shared loading flag and puts a progress view on the
 * refresh item while a page loads; onCreateOptionsMenu reads the same flag. Geolocation prompts
 * from the chrome client wait in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers them under request code 1.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest.permission;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html53315 extends MivorioActivity
{
	//-----------------------------------------------------------------------
	// MENU SUPPORT
	//-----------------------------------------------------------------------
	MenuItem refreshItem;
	
	//-----------------------------------------------------------------------
	// CUSTOM PROPERTIES
	//-----------------------------------------------------------------------
	int defaultState = -1; 
	private int lastState = -1; 
	/**
	 * When true, shouldOverrideUrlLoading sends links that are not asset URLs to the external
	 * browser; nothing in this class changes it from false.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu checks it so a menu
	 * built during a load still shows the progress view.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in the chrome
	 * client; while it is false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the four zoom and viewport settings in onCreate, so this one flag switches pinch zoom
	 * and overview layout together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Holds a pending geolocation prompt between the request for ACCESS_FINE_LOCATION and its
	 * answer in onRequestPermissionsResult, which clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	//-----------------------------------------------------------------------
	// COMPONENTS
	//-----------------------------------------------------------------------
	WebView webView;
	
	//-----------------------------------------------------------------------
	// AD POLICY
	//-----------------------------------------------------------------------
	private static AdHelper adPolicy = new AdHelper();
	
	//-----------------------------------------------------------------------
	// EXTENSION METHODS
	//-----------------------------------------------------------------------
	private void invokeNoArgWebViewMethod(String methodName) 
	{
		// webView is assigned only in onCreate, so a call before then does nothing.
		if (webView != null) 
		{
			try 
			{
				// Looks up the public no-argument method by name at run time; if the WebView lacks
				// it or the call throws, the exception is swallowed and the step is skipped.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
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
	//-----------------------------------------------------------------------
	// IMPLEMENTATION
	//-----------------------------------------------------------------------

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
		return getString(R.string.Html53315_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() 
	{
		// Delegates to the shared static AdHelper with the fixed key "none"; the banner itself is
		// requested at the end of onCreate.
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
			setContentView(R.layout.webview_main);
	}
	
	protected final void showLoading()
	{
		// refreshItem stays null until onCreateOptionsMenu runs; after that its icon is replaced
		// by the refresh_progress layout until onPageFinished clears it.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	//-----------------------------------------------------------------------
	// LIFECYCLE METHODS
	//-----------------------------------------------------------------------
	@Override
	public void onBackPressed() 
	{
		// Allow default back press handling. 
		super.onBackPressed();	
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Localize page title
		setActivityTitle(R.string.Html53315_activity_title);

		// Set up cookie syncing
		CookieSyncManager.createInstance(this);
		
		// Wire up the clients
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebViewChromeClient());
		
		if (geolocationEnabled) 
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// The page client toggles the progress view, syncs cookies after each page and decides
		// where every followed link opens.
		webView.setWebViewClient(new WebViewPageClient());
		
		// Configure the webView
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true); 
		// The path is built from the package name; for example, package a.b gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); 
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and per-WebView third-party cookies exist only from API 21, so older
		// devices keep their defaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		  {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		  }
		// Built-in zoom stays active for pinch gestures, while setDisplayZoomControls(false) hides
		// the on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are not saved here: the URL and its server MIME type go to an ACTION_VIEW
		// intent, and if no app takes that type the URL is handed to the browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}

		});
		
		// Load content
		String navPageLocal = "";
		// getStringExtra yields null when the extra is absent, and the later check treats that
		// like an empty page name.
		Intent intent = getIntent();
		if (intent != null)
			 navPageLocal = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		
		// Saved state is checked first, so recreating the activity, as on rotation, keeps the
		// current page and history. Only a fresh start uses the extra, or else the
		// Html53315_webview_content string, as the URL.
		if (savedInstanceState != null)
		{
			// Restore the WebView's previous state
			webView.restoreState(savedInstanceState);
		}
		else if ((navPageLocal != null) && (!navPageLocal.equals("")))
		{
			String startUrl = "file:///android_asset/Html53315" + navPageLocal;
			webView.loadUrl(startUrl);
		}
		else
			webView.loadUrl(getString(R.string.Html53315_webview_content));

		// Show ads
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		// A load can begin before the menu exists; without this check the first page would show no
		// progress view.
		if (loading)
			showLoading();
		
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
		// Back first walks the WebView history; only when there is nothing to go back to does the
		// key reach the default handling.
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
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				return true; 
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeNoArgWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the one passed by both requestPermissions calls in the chrome client.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					// An empty grantResults array, as when the request is interrupted, counts as a
					// denial.
					boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? true : false;
					// Pass the result on to the WebView
					geoCallback.invoke(geoOrigin, allow, false);
					// Clearing both fields means a later code-1 result with nothing pending falls
					// through to the superclass.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending request: fall through to the default handling
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		invokeNoArgWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView history goes into the same Bundle that onCreate later hands to restoreState.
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

	//-----------------------------------------------------------------------
	// INTERNAL HELPERS
	//-----------------------------------------------------------------------
	private final class WebViewChromeClient extends WebChromeClient 
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// Grants twice the size the page estimated; for example, an estimatedSize of 5,000,000
			// bytes raises the quota to 10,000,000.
			quotaUpdater.updateQuota(2 * estimatedSize);       
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation on and the permission already granted, the origin is allowed at
			// once. Without the permission, the prompt is stored and the user is asked, with an
			// explanation dialog first when Android says one should be shown.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html53315.this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					
					// Stored before any request so that onRequestPermissionsResult can answer this
					// exact prompt.
					geoCallback = callback;
					geoOrigin = origin;
						
					// User denied the permission. we need to show an explanation.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53315.this, permission.ACCESS_FINE_LOCATION)) {
											
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								// Dismiss
								case DialogInterface.BUTTON_NEUTRAL:
									break;
								// Ok, request permission.
								case DialogInterface.BUTTON_POSITIVE:
									
									// OK starts the system request; its outcome reaches
									// onRequestPermissionsResult with code 1.
									ActivityCompat.requestPermissions(Html53315.this, new String[]{permission.ACCESS_FINE_LOCATION}, 1);
									break;
								// Cancel, tell the WebView permission is denied
								case DialogInterface.BUTTON_NEGATIVE:
									// The final false tells the WebView not to remember the
									// answer, so the page may prompt again.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								// Tell the WebView permission is denied
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						// Only OK and Cancel buttons are set; dismissing the dialog with back or
						// an outside tap goes to cancelClick and denies the origin.
						new AlertDialog.Builder(Html53315.this)
										.setMessage(message)
										.setPositiveButton(android.R.string.ok, dialogClick)
										.setNegativeButton(android.R.string.cancel, dialogClick)
										.setOnCancelListener(cancelClick)
										.create()
										.show();	

					} else {
							
						// All right, request permission.
						ActivityCompat.requestPermissions(Html53315.this, new String[]{permission.ACCESS_FINE_LOCATION}, 1);
												
					} 
				} else {
					// All ok, location is enabled and allowed.
					callback.invoke(origin, true, false);					
				}
			} else {
				// Geolocation is disabled for this page, deny the permission request
				callback.invoke(origin, false, false);
			}
		}

	}    
	
	private final class WebViewPageClient extends WebViewClient
	{
		/**
		 * Holds the last URL this client routed; an about:blank request reloads it. It starts
		 * empty.
		 */
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url) 
		{
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) 
		{
			// Clearing the action view brings back the plain refresh icon, and sync writes the
			// cookies gathered during the load to storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (View) null);
			CookieSyncManager.getInstance().sync();
		};
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Set before showLoading so that a menu created later in the same load also shows
			// progress.
			loading = true;

			showLoading();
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

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String requestedUrl)
		{
			if ((requestedUrl != null) && (!requestedUrl.equals("")))
			{
				Uri uri = Uri.parse(requestedUrl);
				
				// Determine the URL scheme being requested.
				String scheme = null;
				// Uri.parse gives a null scheme for strings with none, such as "page.html", which
				// skips the scheme checks below.
				if (uri != null) scheme = uri.getScheme();
				
				// Give the link helper the chance to open certain URLs in a native app
				if (ExternalLinkHelper.isExternalAppUrl(requestedUrl))
					if (ExternalLinkHelper.openInExternalApp(Html53315.this, requestedUrl))
						return true;
				
				// Try handling other URL schemes as intents.
				if (scheme != null)
				{
					// Dialer?
					if (scheme.equals("tel"))
					{
						try
						{
							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(requestedUrl)); 
							startActivity(intent);   
							lastUrl = requestedUrl; 
							return true;
						}
						catch (Exception e)
						{
							// Returns true even on failure so the WebView never tries to load the
							// tel: URL itself.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					
					// Mail, geolocation, or market?
					if ((scheme.equals("mailto")) || (scheme.equals("geo")) || (scheme.equals("market")))
					{
						try
						{
							// mailto, geo and market links go to whatever app handles ACTION_VIEW;
							// if none starts, the URL loads in the WebView.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestedUrl)); 
							startActivity(intent);   
							lastUrl = requestedUrl; 
							return true;
						}
						catch (Exception e)
						{
							// Fall back to loading the URL in the WebView.
							view.loadUrl(requestedUrl);
							lastUrl = requestedUrl; 
							return true; // Adequately handled by WebView
						}
					}
					
					// Youtube?
					if (scheme.equals("vnd.youtube"))
					{
						try
						{
							// vnd.youtube links are tried in an app first, with the same WebView
							// fallback.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestedUrl)); 
							startActivity(intent);   
							lastUrl = requestedUrl; 
							return true;
						}
						catch (Exception e)
						{
							// Fall back to loading the URL in the WebView.
							view.loadUrl(requestedUrl);
							lastUrl = requestedUrl; 
							return true; // Adequately handled by WebView
						}
					}
				}
			}
				
			// Check if we're in "open externally" mode and the URL is not an asset
			if (openExternally)
			{
				// Reached only by URLs that no scheme rule above consumed.
				try
				{
					if (!URLUtil.isAssetUrl(requestedUrl))
					{
						try
						{
							// Open the external view.
							ExternalLinkHelper.openInBrowser(view.getContext(), requestedUrl);
							lastUrl = requestedUrl;
						}
						catch (android.content.ActivityNotFoundException e)
						{
							// Fall back to loading the URL in the WebView.
							view.loadUrl(requestedUrl);
							lastUrl = requestedUrl; 
						}
						// Adequately handled!
						return true;
					}
					else
					{
						view.loadUrl(requestedUrl);
						lastUrl = requestedUrl; 
						return true; // Adequately handled by WebView
					}
				}
				catch (Exception e)
				{
					// Fall back to loading the URL in the WebView.
					view.loadUrl(requestedUrl);
					lastUrl = requestedUrl; 
					return true; // Adequately handled by WebView
				}
			}
				
			// Let the WebView handle its internal webkit asset URL itself
			if (requestedUrl.equals("file:///android_asset/webkit/"))
				return false;

			// about:blank reloads the last URL instead
			if (!requestedUrl.equals("about:blank"))
			{
				// Explicitly load the requested URL rather than letting the WebView do it.
				view.loadUrl(requestedUrl);
				// Other URLs are loaded explicitly and true is returned, which keeps lastUrl
				// current; after following a link to X, a later about:blank request loads X again.
				lastUrl = requestedUrl; 
			}
			else
				view.loadUrl(lastUrl); 
			return true; // Adequately handled by WebView
		}
	}
}
