/*
 * Shows HTML pages bundled in the app's assets inside a WebView, in an activity that also shows a
 * content banner ad. onCreate sets up the WebView and picks the first page from the launching
 * intent, from saved state, or from a string resource. ChromeClient answers storage-quota and
 * geolocation prompts, and PageClient tracks page loading to swap the refresh item's progress view
 * and decides which links leave the WebView. A geolocation prompt that needs a runtime permission
 * stores the WebView callback and origin in fields, and onRequestPermissionsResult answers it
 * later under request code 1.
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

public class Html53307 extends MivorioActivity 
{
	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();
	WebView webView;
	MenuItem refreshItem;
	int savedIndex = -1;
	private int unusedIndex = -1;
	private boolean openExternally = false;
	private boolean pageLoading = false;
	// Setting this value to true will enable location for all pages on WebView.
	private boolean locationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together, so flipping it turns pinch
	 * zoom, overview mode and wide viewport on or off as a group.
	 */
	private boolean zoomEnabled = true;
	
	// Used for permission request.
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Set together with geoCallback while a location permission request is pending, and cleared
	 * together once onRequestPermissionsResult has answered the WebView.
	 */
	private String geoOrigin = null;
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is silently ignored, so on a platform without that method nothing happens. It
	 * also does nothing before onCreate has assigned webView.
	 */
	private void invokeNoArgWebViewMethod(String methodName) {
		if (null == webView)
			return;
		
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e1) {
			// NOOP
		} catch (IllegalAccessException e) {
			// NOOP
		} catch (InvocationTargetException e) {
			// NOOP
		}
	}
	
	@Override
	public final String[] getActivityClasses() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53307_activity_title);
	}
	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Replaces the refresh item's view with the progress layout. The item is null until the
	 * options menu has been built, which is why onCreateOptionsMenu re-applies this from
	 * pageLoading.
	 */
	protected final void disableRefreshItem() {
		if (null != refreshItem)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53307_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (locationEnabled)
    		webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);	
		// Storage path derived from the package name, e.g. package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		
		// The mixed-content and third-party-cookie APIs only exist from Lollipop onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); 
        } 
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
			
		// This will allow download.
		webView.setDownloadListener(new DownloadListener() 
	        {
	          @Override
	          public void onDownloadStart(String url, String userAgent,
	                                      String contentDisposition, String mimetype,
	                                      long contentLength) {
	              // Hands the download URL to any app registered for its MIME type, and opens it
	              // in the browser when no such app exists.
	              Intent i = new Intent(Intent.ACTION_VIEW);
	              i.setDataAndType(Uri.parse(url), mimetype);
                try {
    	            startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
	          }
	        });		
		
		String pagePath = "";
		Intent startIntent = getIntent();
		if (null != startIntent) {
			pagePath = startIntent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		if (null == savedInstanceState && null != pagePath && !pagePath.equals("")) {
			final String url = "file:///android_asset/Html53307" + pagePath;
			webView.loadUrl(url);
		}
		else if (null != savedInstanceState) {	
			webView.restoreState(savedInstanceState);
		}
		else {	
			webView.loadUrl(getString(R.string.Html53307_webview_content));
		}
		
		LinearLayout layout=(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can swap its action view. If a load began before the
		// menu existed, the progress view is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading)
			disableRefreshItem();

		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through WebView history, and the activity only handles the key once
        // there is nothing left to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
        	webView.goBack();
          	return true;
        }
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        switch (item.getItemId()) {
	        case R.id.refresh:
	        	if (null != webView)
	        		webView.reload();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// WebView.onPause is reached through reflection, so platforms without that method skip it.
		// Cookie syncing stops until onResume restarts it.
		invokeNoArgWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        // Code 1 matches the requestCode passed to requestPermissions in ChromeClient. A
	        // result that arrives with no pending callback falls through to super.
	        case 1: {
	        	if (null != geoCallback && null != geoOrigin) {
		            // If request is cancelled, the result arrays are empty.
		            boolean allow = grantResults.length > 0 &&
		                grantResults[0] == PackageManager.PERMISSION_GRANTED;
		            // The final false asks WebView not to remember the decision. Clearing the
		            // fields afterwards keeps a later result from answering the same prompt twice.
		            geoCallback.invoke(geoOrigin, allow, false);
		            geoCallback = null;
		            geoOrigin = null;
		            return;
	        	}
	        }
	    }
	    
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeNoArgWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This state is restored in onCreate when the activity is recreated.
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
	
	private final class ChromeClient extends WebChromeClient {
	
		public ChromeClient() {
		    super();
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)  {
		    // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota,
		    // leaving room before the next quota prompt.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// With location disabled, every origin is refused at once and no permission dialog is
			// shown.
			if (!locationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
		    String fineLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
		    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Html53307.this, fineLocationPermission);
		    // Without the runtime permission, the answer has to wait for the system dialog, so the
		    // callback and origin are kept for onRequestPermissionsResult.
		    if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
		    	geoCallback = callback;
		    	geoOrigin = origin;
		    	
			    // When a rationale is due, the dialog comes first. OK continues to the system
			    // request, while Cancel or dismissing the dialog refuses the origin directly.
			    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53307.this, fineLocationPermission)) 
			    {
			    	// Explain to the user why location access is needed
			    	String reason = getString(R.string.location_permission_request);
			    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html53307.this,
								        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								        1);
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
					            break;
					        }
						}
			    	};
			    	new android.support.v7.app.AlertDialog.Builder(Html53307.this)
			    		.setMessage(reason)
			    		.setPositiveButton(android.R.string.ok, listener)
			    		.setNegativeButton(android.R.string.cancel, listener)
			    		.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			    			@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
				            }		
						})
			    		.create()
			            .show();
			    } else {
					ActivityCompat.requestPermissions(Html53307.this,
					        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					        1);
			    }
		    }
		    else
		    	callback.invoke(origin, true, false);
		}

	}
	
	private final class PageClient extends WebViewClient {
		/**
		 * The last URL that shouldOverrideUrlLoading routed. It is reloaded when a page tries to
		 * navigate to about:blank.
		 */
		String lastUrl = "";
		
		public PageClient() {
			super();
		}
			
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, restores the refresh item's normal view, and flushes
			// cookies to storage.
			pageLoading = false;
			if (null != refreshItem)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			disableRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true whenever this method dealt with the URL itself, including cases where
			// it calls loadUrl on the view, and false to let the WebView load it normally. It
			// checks the external-app helper first, then the tel, mailto, geo, market and
			// vnd.youtube schemes, then the fallback below.
			boolean handled = false;
			if (null != url && !url.equals(""))
			{
		        Uri uri = Uri.parse(url);
		        String scheme = null;
		        if (null != uri)
		        	scheme = uri.getScheme();
		        
		        if(ExternalLinkHelper.isExternalAppUrl(url) && ExternalLinkHelper.openInExternalApp(Html53307.this, url)) {
		        	// URL intercepted and handled.
		        	handled = true;
		        }
		        else if (null != scheme) {
			        
			        if(scheme.equals("tel")) {
			            // Opens the dialer with the number filled in rather than placing a call.
			            // If no dialer is available, a toast is shown and the URL still counts as
			            // handled, so the WebView never tries to load it.
			            try{
			                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			                startActivity(i);
			                lastUrl = url;
			                handled = true;
			            } catch (Exception ex) {
			            	Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
			                handled = true;
			            }
			        }
			        else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")){
			            // If no app can take the intent, the URL is loaded in the WebView instead,
			            // so the link is still consumed.
			            try{
			                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			                startActivity(i);
			                lastUrl = url;
			                handled = true;
			            } catch (Exception ex) {
			                view.loadUrl(url);
			                lastUrl = url;
			                handled = true;
			            }
			        }
			        
					else if (scheme.equals("vnd.youtube")) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
							lastUrl = url;
							handled = true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					}
		        }
			}
			
	    	if (!handled) {
	    		// Off by default, which leaves every remaining link in the WebView. When on, only
	    		// asset URLs stay inside, and other URLs open in the browser unless no browser
	    		// activity exists.
	    		if (openExternally) {
					try {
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
					} catch (Exception e1) {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} else {
					// The webkit asset URL is left unhandled, so this method returns false for it.
					// A navigation to about:blank reloads lastUrl instead, and any other URL is
					// loaded explicitly and recorded.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url);
							lastUrl = url;
						} else {
							view.loadUrl(lastUrl);
						}
						handled = true;
					}
				}
	    	}
	    	
	        return handled;
		}
	}
}
