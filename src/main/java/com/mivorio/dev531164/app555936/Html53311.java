/*
 * Shows bundled HTML pages in a WebView inside a MivorioActivity screen. The first page comes from
 * saved state, a navigation extra or a string resource. PageWebViewClient routes each clicked
 * link: phone, mail, map, store and video links go to other apps through intents, and other links
 * load in the WebView. Page start and finish also toggle a spinner on the refresh menu item.
 * ChromeClient answers storage quota and geolocation prompts; a geolocation prompt without the
 * runtime permission waits in geoCallback and geoOrigin until onRequestPermissionsResult or the
 * rationale dialog answers it. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing.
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

public class Html53311 extends MivorioActivity {
	
	
	/**
	 * Decides where each link goes and drives the loading spinner through the activity's loading
	 * flag and refreshItem.
	 */
	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Last URL this client loaded or handed off; an about:blank navigation reloads it instead,
		 * and it stays empty until the first handled link.
		 */
		String lastUrl = "";
		
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The base class returns null here, which lets the WebView fetch every resource
			// itself.
			WebResourceResponse intercept = super.shouldInterceptRequest(view, url);
			
			return intercept;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String u) {
			
			// A null or empty URL skips scheme handling and goes straight to the generic routing
			// below.
			if ( u != null && !u.equals("") ) {
				// The scheme is the part before the first colon, e.g. tel for "tel:123", and null
				// when the string has no scheme.
				Uri uri = Uri.parse(u); 
				String scheme = null;
				
				if (uri != null) {
					scheme = uri.getScheme();
				}
				
				// The helper gets first pick; when it returns false the scheme checks below still
				// run.
				if (ExternalLinkHelper.isExternalAppUrl(u)) {
					// Stop here when the helper has taken over the link.
    				if (ExternalLinkHelper.openInExternalApp(Html53311.this, u)) {
    					return true;
    				}
    			}
				
				if (scheme != null) {
					if ( scheme.equals("tel") ) {
						try {
							// ACTION_DIAL only fills in the dialer, so no call permission is
							// needed; lastUrl is updated only when an app starts.
							Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(u));
							startActivity(dial);
							lastUrl = u;
							return true;
						}
						
						catch ( Exception e ) {
							// Returning true even on failure stops the WebView from trying to
							// render a tel: URL as a page.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
						
					}
					
					if ( (scheme.equals("mailto")) || (scheme.equals("geo")) 
							|| (scheme.equals("market")) ) {
						try {
							// mailto, geo and market links open in whichever app handles them; if
							// none does, the WebView loads the URL itself.
							Intent invoke = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
							startActivity(invoke);
							lastUrl = u;
							return true;
						}
						
						catch ( Exception e ) {
							v.loadUrl(u);
							lastUrl = u;
							return true;
						}
					}
					
					// vnd.youtube links get the same intent-first, WebView-fallback handling as
					// the schemes above.
					if ( scheme.equals("vnd.youtube") ) {
						try {
							Intent invoke = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
							startActivity(invoke);
							lastUrl = u;
							return true;
						}
						
						catch ( Exception e ) {
							v.loadUrl(u);
							lastUrl = u;
							return true;
						}
					}
				}
			}

			// Follows the WebViewClient rule: true means this code handled the URL, false lets the
			// WebView load it itself.
			boolean didSomething = false;

			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(u)) {
						try {
							ExternalLinkHelper.openInBrowser(v.getContext(), u);
							didSomething = true;
							lastUrl = u;
						}
						catch (ActivityNotFoundException ex) {
							v.loadUrl(u);
							didSomething = true;
							lastUrl = u;
						}
					} else {
						v.loadUrl(u);
						didSomething = true;
						lastUrl = u;
					}
				} catch (Exception e) {
					v.loadUrl(u);
					didSomething = true;
					lastUrl = u;
				}
			} else {
				// The webkit asset folder is left to the WebView by returning false. about:blank
				// is swapped for lastUrl, so after page.html loads, a blank navigation reloads
				// page.html.
				if (!u.equals("file:///android_asset/webkit/")) {
					if (!u.equals("about:blank")) {
						v.loadUrl(u);
						lastUrl = u;
					} else {
						v.loadUrl(lastUrl);
					}

					didSomething = true;
				} 
			}

			return didSomething;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The loading flag lets onCreateOptionsMenu restore the spinner if the menu is built
			// after the page has started.
			loading = true;
			startRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			
			// Clearing the action view brings the normal refresh icon back.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			
			// Pushes cookies set by the page to persistent storage once loading ends.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView v, int errorCode, String description,
				String failingUrl) {
		}
	}

	/**
	 * Handles WebView requests that need the app to decide: storage quota growth and location
	 * access.
	 */
	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * For a database estimated at 3,000,000 bytes the new quota is 6,000,000; the current and
		 * total usage figures play no part.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grant twice the estimated size.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
		        final GeolocationPermissions.Callback callback) {

			// With geolocationEnabled false, every prompt is denied at once; the last invoke
			// argument false means the answer is not remembered for the origin.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53311.this,
						Manifest.permission.ACCESS_FINE_LOCATION) 
        					!= PackageManager.PERMISSION_GRANTED) {
			    	// Stores the prompt so the permission result or the dialog can answer it
			    	// later; a second prompt before then replaces the first.
			    	geoCallback = callback;
			    	geoOrigin = origin;
					
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53311.this,
				            Manifest.permission.ACCESS_FINE_LOCATION)) {
				        // Show an explanation to the user asynchronously; after the user
				        // confirms it, request the permission again.

				    	String message = getString(R.string.location_permission_request);
						
				    	// OK asks Android for the permission, and the result arrives in
				    	// onRequestPermissionsResult; Cancel denies the stored prompt right away.
				    	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                case DialogInterface.BUTTON_POSITIVE:
				                	ActivityCompat.requestPermissions(Html53311.this,
				                            new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				                            LOCATION_PERMISSION_REQUEST);
				                    break;

				                case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
				                }
				            }
				        };

						// Dismissing the dialog with back or an outside tap also denies, so the
						// page is not left waiting.
						DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
			            new android.support.v7.app.AlertDialog.Builder(Html53311.this)
			                .setMessage(message)
			                .setPositiveButton(android.R.string.ok, dialogListener)
			                .setNegativeButton(android.R.string.cancel, dialogListener)
			    			.setOnCancelListener(dialogOnCancelListener)
			                .create()
			                .show();
				    	
				        
				    } else {
				        // No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html53311.this,
				                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				                LOCATION_PERMISSION_REQUEST);
				    }
				} else {
	                // The permission is already held, so this origin is allowed for this request
	                // only.
	                callback.invoke(origin, true, false);
				}
			} else {
                callback.invoke(origin, false, false);
			}
		}
	};

	/**
	 * Request code that onRequestPermissionsResult matches to tell the location request apart from
	 * other requests.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	
	/**
	 * Gates both setGeolocationEnabled in onCreate and the prompt handling in ChromeClient.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Feeds the zoom-related WebSettings calls in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * The pending prompt callback and its origin are set together while a permission request is in
	 * flight and cleared together once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	
	private String geoOrigin = null;
	
	/**
	 * Refresh menu item; it is null until onCreateOptionsMenu runs, so the spinner code checks for
	 * null.
	 */
	MenuItem refreshItem;

	/**
	 * Switches shouldOverrideUrlLoading between opening links outside the app and keeping them in
	 * the WebView.
	 */
	private boolean openExternally = false;

	/**
	 * True between onPageStarted and onPageFinished.
	 */
	private boolean loading = false;

	WebView webView;

	private int placeholderIndex = -1;

	/**
	 * Static, so one policy object serves every instance of this activity.
	 */
	private static MivorioActivity.AdHelper adPolicy = new MivorioActivity.AdHelper();

	int placeholderInt = -1;
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failure inside it is swallowed, so the call becomes a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses() {
		// Reads the list from the shared activity_000_classes array resource.
		String classes[] = getResources().getStringArray(R.array.activity_000_classes);
	
		return classes;
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53311_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Swaps the refresh icon for the refresh_progress layout; it does nothing before the menu
	 * exists.
	 */
	protected final void startRefreshing() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53311_activity_title);
		
		// The CookieSyncManager singleton must exist before onPageFinished, onPause or onResume
		// call getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		// The clients are attached before any loadUrl below, so the first page already goes
		// through them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go in the app's private databases folder,
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Compatibility mode lets HTTPS pages load some HTTP content. Third-party cookies must be
		// switched on explicitly from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
        // The plugin setting is applied only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				// Downloads go to an app that can view the URL with its MIME type; if there is no
				// such app, the browser gets the URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(i);
				}
				
				catch (ActivityNotFoundException activityNotFound) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String initialPage = "";

		Intent intent = getIntent();

		// getStringExtra returns null when the extra is absent, which the null check below covers.
		if (intent != null) {
			initialPage = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}

		// Saved state wins over a navigation extra, and the extra wins over the default content.
		if ((savedInstanceState == null) && (initialPage != null) && (!initialPage.equals(""))) {
			final String pageUrl = "file:///android_asset/Html53311" + initialPage;
			
			webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53311_webview_content));
			}
		}

		// The ad banner goes into contentAdLayout from webview_main.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The refresh item is cached here for the page client and startRefreshing.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with WebView history steps back a page and consumes the key; otherwise the
		// activity's default handling runs.
		boolean didSomething = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
	        } else {
	        	didSomething = super.onKeyDown(keyCode, event);
	        }
	    } else {
	    	didSomething = super.onKeyDown(keyCode, event);
	    }
		
		return didSomething;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled here; other items go to the superclass, whose result is
		// returned.
		boolean handled = true;
		
		switch (item.getItemId())
		{
        case R.id.refresh:
        	if (webView != null) {
        		webView.reload();
        	}
        	break;
		
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses the WebView and stops cookie syncing while the activity is hidden; onResume
		// reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int  requestCode,
			              		           String[] permissions,
			              		           int[] grantResults) {
	    switch (requestCode) {
	        case LOCATION_PERMISSION_REQUEST: {
	        	// Answers only when a prompt is waiting; grantResults[0] belongs to the single
	        	// location permission requested.
	        	if ((geoCallback != null) && (geoOrigin != null)) {
			        // If request is cancelled, the result arrays are empty.
			    	boolean accessGranted = false;
					
			        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			        	accessGranted = true;
			        }
			        
			        // Clearing the pair afterwards stops a later result from answering the same
			        // prompt twice.
			        geoCallback.invoke(geoOrigin, accessGranted, false);
			        geoCallback = null;
			        geoOrigin = null;
			        break;
	        	}
	            // Without a pending request, fall through to the default handling.
	        }
	 
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Resumes the WebView and restarts the cookie syncing that onPause stopped.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView history so onCreate can restore it.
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
