/*
 * Shows bundled HTML pages in a WebView, with a refresh indicator, geolocation prompts and routing
 * of special links to other apps. onCreate configures the WebView, installs two inner clients and
 * a download listener, then picks the first page from an intent extra, from saved state or from a
 * string resource. AppWebViewClient sets the shared loading flag and swaps the refresh menu item's
 * view, and onCreateOptionsMenu reads that flag when the menu is built later. AppChromeClient
 * parks a pending geolocation callback in geoCallback and geoOrigin, and
 * onRequestPermissionsResult answers it under request code 1. onPause and onResume forward to the
 * WebView and stop or start cookie syncing.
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
import android.view.View;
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

public class Html53309 extends MivorioActivity
{	
	/**
	 * Static, so all instances of this activity share one helper; shouldShowAds queries it with
	 * the key "none".
	 */
	private static MivorioActivity.AdHelper appChecker = new MivorioActivity.AdHelper();
	WebView webView;
	MenuItem refreshItem;
	int navigationIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to a browser; with the initial
	 * false, ordinary links load inside the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Written by onPageStarted and onPageFinished and read by onCreateOptionsMenu, so a menu built
	 * during a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the answer AppChromeClient
	 * gives; while false, every origin is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds a geolocation prompt that is waiting on the runtime
	 * permission request; onRequestPermissionsResult consumes it and then clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing method,
	 * access failure or exception thrown inside is silently ignored, and nothing happens while
	 * webView is null.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{	
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException nomethod)
			{
			}
			catch (IllegalAccessException noaccess)
			{
			}
			catch (InvocationTargetException ite)
			{
			}
	    }		
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		// Returns the shared activity_000_classes string array resource.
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
		return getString(R.string.Html53309_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return appChecker.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; onCreateOptionsMenu then
	 * starts the spinner itself if a load is already running.
	 */
	protected final void startRefreshAnimation()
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
		
		setActivityTitle(R.string.Html53309_activity_title);
		
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		
		// Both clients are installed before any loadUrl below, so the first page's start and
		// finish events and its link clicks pass through them.
		webView.setWebChromeClient(new AppChromeClient());
		
		if (geolocationEnabled)
		{
			// Allow Geolocation
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new AppWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, for example "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Use the mixed content compatibility mode
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			// Allow third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// Plugins are switched on only for API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// Every zoom-related setting follows zoomEnabled, but the on-screen zoom buttons are
		// hidden either way, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first asks the system for an app that views the URL with the reported MIME
		// type; if none exists, the URL goes to ExternalLinkHelper.openInBrowser.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String useragent, String contentDisposition, String mime, long length)
			{
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				downloadIntent.setDataAndType(Uri.parse(url), mime);
				try
				{
					startActivity(downloadIntent);
				}
				catch (ActivityNotFoundException activityNotFound)
				{
					// Fall back to opening the URL directly
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String pageTag = "";
		
		// Page requested by the starting intent, if any
		Intent startingIntent = getIntent();
		if (startingIntent != null)
		{
			// getStringExtra yields null when the extra is absent, which is why the check below
			// tests for null as well as for an empty string.
			pageTag = startingIntent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		
		if (savedInstanceState == null && pageTag != null && !pageTag.equals(""))
		{
			// Load the webpage we were instructed to
			String resolvedFilename = "file:///android_asset/Html53309" + pageTag;
			webView.loadUrl(resolvedFilename);
		}
		else
		{
			// Restore the webpage, if available, then load the default content
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html53309_webview_content));
		}
		
		// The banner goes into contentAdLayout, which comes from the webview_main layout set by
		// setContentLayout.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the page callbacks can switch this item between its normal view and the progress
		// view.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading)
			startRefreshAnimation();
		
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
		// Check if the key event was the BACK key and if we can go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			// Back first steps through the WebView history; only when there is none does the
			// default handling run.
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
			case R.id.refresh :
			// A reload fires onPageStarted again, which shows the spinner.
			if (webView != null)
				webView.reload();
			return true;
			
			default :
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause()
	{
		// Reflection reaches WebView.onPause where it exists; cookie syncing stops here and
		// restarts in onResume.
		super.onPause();
		
		callWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 1 matches the requests made by AppChromeClient. If nothing is pending, this
			// case has no break and falls through to the default branch.
			case 1 :
			if (geoCallback != null && geoOrigin != null)
			{
				// An empty grantResults, as from an interrupted request, counts as a denial; the
				// final false asks the WebView not to retain the decision.
				boolean grantAccess = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				geoCallback.invoke(geoOrigin, grantAccess, false);
				
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			
			default : 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the WebView history into the same bundle that onCreate passes to restoreState.
		super.onSaveInstanceState(outState);
		// Saves the WebView history so onCreate can restore it.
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
	
	private final class AppChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// Deny if geolocation is off; allow at once if the permission is already held;
			// otherwise store the callback and request the permission, showing an explanation
			// first when the system asks for one.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html53309.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Remember the callback information for later
					geoCallback = callback;
					geoOrigin = origin;
					
					// Explain why the permission is needed before asking for it
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53309.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{						
						String helpMessage = getString(R.string.location_permission_request);
						// OK issues request code 1, whose result arrives in
						// onRequestPermissionsResult; Cancel denies the stored origin immediately.
						DialogInterface.OnClickListener accessListener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE :
										ActivityCompat.requestPermissions(Html53309.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
										break;
									
									case DialogInterface.BUTTON_NEGATIVE :
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							};
						};
						
						// Dismissing the dialog without pressing a button also denies the stored
						// origin.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						AlertDialog permissionsPopup = new AlertDialog.Builder(Html53309.this)
								.setMessage(helpMessage)
								.setPositiveButton(android.R.string.ok, accessListener)
								.setNegativeButton(android.R.string.cancel, accessListener)
								.setOnCancelListener(cancelListener)
								.create();
						permissionsPopup.show();
					}
					else
					{
						// Request permission from the user
						ActivityCompat.requestPermissions(Html53309.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
					}
				}
				else
				{
					// The permission is already held, so access is granted without storing
					// anything.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class AppWebViewClient extends WebViewClient
	{
		/**
		 * Holds the last URL this client loaded or dispatched; an about:blank navigation reloads
		 * it.
		 */
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Stop the refresh animation
			loading = false;
			// Clears the progress view so the refresh item shows its normal icon again; sync then
			// flushes cookies.
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (View) null);
			
			// Cookies are flushed after each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Start the refresh animation
			loading = true;
			// Works only once the menu exists; if it does not, onCreateOptionsMenu uses the
			// loading flag instead.
			startRefreshAnimation();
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
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true means this method dealt with the URL, either by handing it to another
			// app or by calling view.loadUrl itself; false lets the WebView load it.
			boolean processed = false;
			
			if (url != null && !url.equals(""))
			{
				// The scheme comes from the parsed URI and stays null for a string without one,
				// which skips every scheme check below.
				Uri urlUri = Uri.parse(url);
				String urlScheme = null;
				if (urlUri != null)
					urlScheme = urlUri.getScheme();
				
				// Let some handle their own urls
				if (ExternalLinkHelper.isExternalAppUrl(url))
				{
					// If the helper declines the URL, execution falls through to the scheme
					// checks.
					if (ExternalLinkHelper.openInExternalApp(Html53309.this, url))
					{
						processed = true;
						return processed;
					}
				}
				
				if (urlScheme != null)
				{
					// ACTION_DIAL opens the dialer with the number filled in and places no call;
					// if that fails, a toast is shown and the URL is still consumed, so the
					// WebView never tries to load tel: itself.
					if (urlScheme.equals("tel"))
					{
						try
						{
							Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(telIntent);
							lastUrl = url;
							processed = true;
						}
						catch (Exception dialerNotAvailable)
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							// Return true to signal that we've handled the request
							processed = true;
						}
						return processed;
					}
					else if (urlScheme.equals("mailto") || urlScheme.equals("geo") || urlScheme.equals("market"))
					{
						// mailto, geo and market links go to a viewer app; if the launch throws,
						// the WebView loads the URL instead.
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							processed = true;
						}
						catch (Exception emailNotAvailable)
						{
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
						}
						// Return true to signal that we've handled the request
						return processed;
					}
					
					else if (urlScheme.equals("vnd.youtube"))
					{
						// vnd.youtube links follow the same pattern: an external viewer first,
						// then the WebView as fallback.
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							processed = true;
						}
						catch (Exception youTubeNotAvailable)
						{
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
						}
						// Return true to signal that we've handled the request
						return processed;
					}
				}
			}
			
			// Otherwise open the link externally or inside the WebView
			if (openExternally)
			{
				// Non-asset URLs go to a browser and asset URLs stay in the WebView; any failure
				// falls back to loading the URL in the WebView.
				try
				{
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							processed = true;
						}
						catch (ActivityNotFoundException activityNotFound)
						{
							view.loadUrl(url);
							lastUrl = url;
							processed = true;
						}
					}
					else
					{
						view.loadUrl(url);
						lastUrl = url;
						processed = true;
					}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
					lastUrl = url;
					processed = true;
				}
			}
			else
			{
				// This exact URL returns false so the WebView handles it; any other URL except
				// about:blank is loaded explicitly and remembered.
				if (url.equals("file:///android_asset/webkit/"))
				{
					// Let the WebView handle this URL itself
					processed = false;
				}
				else if (!url.equals("about:blank"))
				{
					view.loadUrl(url);
					lastUrl = url;
					processed = true;
				}
				else
				{
					// Load the last URL instead of about:blank
					view.loadUrl(lastUrl);
					// about:blank is replaced by the remembered lastUrl.
					processed = true;
				}
			}
			
			// Return true to signal that we've handled the request
			return processed;
		}
	}
}
