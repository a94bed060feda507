/*
 * Shows bundled HTML pages, or a URL taken from a string resource, inside one WebView with a
 * refresh menu item, download hand-off, link routing and location prompts. onCreate sets up the
 * WebView and attaches two handlers: ChromeClient answers location and storage-quota requests, and
 * PageClient decides where each clicked link goes. PageClient's page start and finish callbacks
 * toggle pageLoading and swap the refresh item's view. onCreateOptionsMenu reapplies that spinner
 * if a load began before the menu existed. A location request that needs the runtime permission is
 * parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class Html53269 extends MivorioActivity {
	
	/**
	 * Static, so one helper serves every instance; shouldShowAds passes it this activity and the
	 * key "none".
	 */
	private static MivorioActivity.AdHelper accessPolicy = new MivorioActivity.AdHelper();
	WebView webView;
	MenuItem refreshItem;
	int pageIndex = -1;
	private int savedPageIndex = -1;
	/**
	 * Starts false; while false, shouldOverrideUrlLoading keeps ordinary links inside this WebView
	 * instead of sending them to the browser.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Fixed at false here, so onCreate leaves geolocation off in the settings and
	 * onGeolocationPermissionsShowPrompt takes its deny branch on every call.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for the four zoom and viewport settings in onCreate; the on-screen zoom buttons
	 * are hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's location callback and origin while the permission dialog is up;
	 * onRequestPermissionsResult answers the callback and then resets both fields to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * onRequestPermissionsResult matches this code to tell a location result apart from results
	 * the superclass handles.
	 */
	private static final int GEOLOCATION_PERMISSION_REQUEST = 1;
	
	// Calls a no-argument WebView method by reflection; failures are ignored.
	private void invokeWebViewMethod(String methodName) {
	    if (webView != null) {
	        try {
	            // getMethod finds public methods only, so the name must match a public no-argument
	            // WebView method, as the "onPause" and "onResume" calls below do.
	            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
	            method.invoke(webView);
	        } catch (NoSuchMethodException e) {
	        } catch (IllegalAccessException e) {
	        } catch (InvocationTargetException e) { }
	    }
	}
	
	

	@Override
	public final String[] getActivityClasses(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }


	@Override
	protected final String getActivityType(){
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle(){
		return getString(R.string.Html53269_activity_title);
	}

	@Override
	protected final boolean shouldShowAds(){
		return accessPolicy.isEnabled(this, "none");
	}


	@Override
	protected final void setContentLayout(){
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Skipped while the menu has not been created yet; onCreateOptionsMenu calls this again once
	 * refreshItem exists.
	 */
	protected final void animateRefresh(){
  		if (refreshItem != null) {
  			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
  		}
	}
	
	@Override
	public void onBackPressed() {
		// Plain delegation; stepping back through WebView history happens earlier, in onKeyDown.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53269_activity_title);
		Intent intent;
		
		// CookieSyncManager.getInstance() throws IllegalStateException until createInstance has
		// run, and onPageFinished, onPause and onResume all call it.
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
		// Web databases are stored under the app's private data directory, built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// These mixed-content and third-party cookie calls need API 21, so older devices skip
		// them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to whichever app handles the URL and MIME type; if no app does, the URL is
		// passed to ExternalLinkHelper.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		        final Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch(android.content.ActivityNotFoundException e){
		        	ExternalLinkHelper.openInBrowser(webView.getContext(), url);
		        }
		    }
		});
		
		String pageToLoad = "";
		intent = getIntent();
		if (intent != null) {
			pageToLoad = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && pageToLoad != null && !pageToLoad.equals("")) {
			pageToLoad = "file:///android_asset/Html53269" + pageToLoad;
			webView.loadUrl(pageToLoad);
		} else {
		    if (savedInstanceState != null) {
		        webView.restoreState(savedInstanceState);
		    } else {
			 webView.loadUrl(getString(R.string.Html53269_webview_content));
		    }
		}
		
		
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed in the layout's contentAdLayout container.
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	
	
	/**
	 * Answers the WebView's location-permission prompts and its requests for more database space.
	 */
	private final class ChromeClient extends WebChromeClient {
	
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With the runtime permission already granted the page is allowed at once without
			// being remembered (third argument false). Without it the callback is stored and
			// either a rationale dialog or the system request is shown, and the answer arrives
			// later in onRequestPermissionsResult.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53269.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53269.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String explanation = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener explanationListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53269.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, GEOLOCATION_PERMISSION_REQUEST);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the rationale denies the page right away
										// without asking the system.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog d = new android.support.v7.app.AlertDialog.Builder(Html53269.this).setMessage(explanation).setPositiveButton(android.R.string.ok, explanationListener).setNegativeButton(android.R.string.cancel, explanationListener).setOnCancelListener(cancelListener).create();
						d.show();
					} else {
						ActivityCompat.requestPermissions(Html53269.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, GEOLOCATION_PERMISSION_REQUEST);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}	
		
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB
	        // quota.
	        quotaUpdater.updateQuota(estimatedSize * 2 );
		}

	}	
		
	private final class PageClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; a link to about:blank reloads it.
		 */
		String lastLoadedUrl = "";
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Passing a null action view puts the plain refresh icon back in place of the
				// spinner.
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			// Writes in-memory cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			animateRefresh();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);		
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Starts true and stays true on every path except the one URL handled at the end. A
			// true result stops the WebView loading the URL itself, so each branch either launches
			// another app or calls view.loadUrl directly.
			boolean shouldOverride = true;
			Intent intent;
			
			if (url != null && !url.equals("")) {
				
				 
				Uri uri = Uri.parse(url);
				String lowerCaseScheme = null;
				if (uri != null) {
					// getScheme returns the scheme as written in the URL, so the checks below
					// match "tel" but not "TEL".
					lowerCaseScheme = uri.getScheme();
				}
				
				if (ExternalLinkHelper.isExternalAppUrl(url)) {
					// If the helper opens the URL, handling ends here; if it returns false, the
					// scheme checks below still run.
					if (ExternalLinkHelper.openInExternalApp(Html53269.this, url)){
						return shouldOverride;
					}
				}					
				if (lowerCaseScheme != null) {
					 if (lowerCaseScheme.equals("tel")) {
						 try {
							// ACTION_DIAL only fills in the dialer; if no dialer app exists, a
							// toast is shown and the URL is not loaded.
							intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastLoadedUrl = url;
							return shouldOverride;
						 } catch (Exception e) {
							Toast.makeText(Html53269.this.getApplicationContext(),
									R.string.dialer_not_available,
									Toast.LENGTH_SHORT).show();
							return shouldOverride;
						 }	
					 } else if (lowerCaseScheme.equals("mailto") || lowerCaseScheme.equals("geo") || lowerCaseScheme.equals("market")) {
		        		try {
		        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			startActivity(intent);
							lastLoadedUrl = url;
		        			return shouldOverride;
		        		} catch (Exception e) {
		        			view.loadUrl(url);
							lastLoadedUrl = url;
		        			return shouldOverride;
		        		}		         			
					} else if (lowerCaseScheme.equals("vnd.youtube")) {
		        		try {
		        			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			startActivity(intent);
							lastLoadedUrl = url;
		        			return shouldOverride;
		        		} catch (Exception e) {
		        			view.loadUrl(url);
							lastLoadedUrl = url;
		        			return shouldOverride;
		        		}		         			
					}
				}
			}

			// In this mode non-asset URLs open in the browser, while asset URLs and any failure
			// load in place.
			if (Html53269.this.openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastLoadedUrl = url;
						} catch(android.content.ActivityNotFoundException e){
							view.loadUrl(url);
							lastLoadedUrl = url;
							shouldOverride = true;
						}
					} else {
						view.loadUrl(url);
						lastLoadedUrl = url;
						shouldOverride = true;
					}
				} catch(Exception e) {
					view.loadUrl(url);
					lastLoadedUrl = url;
					shouldOverride = true;
		        }
			} else if (!url.equals("file:///android_asset/webkit/")) {
				// Any other link loads here and is recorded, while about:blank reloads the last
				// recorded URL, e.g. a blank-target link clicked from page A reloads A.
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastLoadedUrl = url;
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				
			} else {
				// The only case that returns false, so the WebView loads this asset URL by its own
				// handling.
				shouldOverride = false;
			}
			return shouldOverride;
		}		
		
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	    // Cached so animateRefresh and onPageFinished can swap this item's view later.
	    refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			animateRefresh();
		}
		return super.onCreateOptionsMenu(menu);
	}
	

	protected void onDestroy() {
		super.onDestroy();
  	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through WebView history first, and the activity handles it only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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
					// Reloading triggers onPageStarted, which shows the spinner again.
					webView.reload();
				 }
		         return true;
			 
	         default:
		         return super.onOptionsItemSelected(item);
	    }		
	}
	
	
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing while the activity is
		// hidden; onResume undoes both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GEOLOCATION_PERMISSION_REQUEST:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = false;
					// An empty grantResults, as from an interrupted request, counts as a denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						allow = true;
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					// Clearing the fields stops a later result with this code from answering the
					// same callback twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// no pending request: fall through to the default handling
		
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	
	
	
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list in the bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }	
	
	protected void onStart() {
		super.onStart();
	}	
	
	protected void onStop() {
		super.onStop();
	}
}
