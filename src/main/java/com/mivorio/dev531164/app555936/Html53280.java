/*
 * Shows bundled HTML pages or a configured content URL in a WebView, keeps most links inside the
 * view and sends phone, mail, map, store and video links to other apps. onCreate sets up the
 * WebView, attaches AppChromeClient and AppWebViewClient, and then picks the first page: saved
 * state first, then a page extra under the asset folder, and otherwise the content URL. The
 * clients share the activity's fields. pageLoading and refreshItem drive the refresh spinner.
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the runtime permission
 * request until onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing.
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

public class Html53280 extends MivorioActivity {
	private static AdHelper helper = new AdHelper();
	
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
		return getString(R.string.Html53280_activity_title);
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
     * Set in onCreate. invokeWebViewMethod and onOptionsItemSelected check it for null, but
     * onKeyDown and onSaveInstanceState use it directly, so they depend on onCreate having run
     * first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs. Page callbacks can fire before the menu exists, which
     * is why every use checks it for null.
     */
    MenuItem refreshItem;
    int referenceId = -1;
    private int referenceRequestId = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset links to the browser instead of loading
     * them in the view.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * AppChromeClient. When false, every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate together: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while the permission request or rationale dialog is
     * open. onRequestPermissionsResult answers it and then clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String method) {
    	// Looks the method up by name, and getMethod finds only public methods. If it is missing
    	// or fails, the exception is swallowed and the call does nothing.
    	if (webView != null) {
    		try {
    			Method m = WebView.class.getMethod(method);
    			m.invoke(webView);
    		} catch (NoSuchMethodException e) {
    		} catch (IllegalAccessException e) {
    		} catch (InvocationTargetException e) {
    		}
    	}
    }
    
    protected final void startRefreshAnimation() {
    	// Replaces the refresh item with the progress layout. onPageFinished undoes this by
    	// setting the action view back to null.
    	if (refreshItem != null)
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
    
    // Returns true if the page path has no parent-folder segments.
    private static boolean isPathWithinPageFolder(String path) {
    	// Decodes the path first, so an encoded "%2E%2E" is caught too, then splits on forward or
    	// back slashes. For example, "/a/%2E%2E/b" gives the segments "", "a", "..", "b" and
    	// returns false, while "/a/b.html" returns true. Only an exact ".." segment fails, so
    	// "a..b" passes.
    	for (String segment : Uri.decode(path).split("[/\\\\]")) {
    		if (segment.equals(".."))
    			return false;
    	}
    	return true;
    }
    
    private final class AppChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(
        		String url, 
        		String databaseIdentifier, 
        		long currentQuota,
        		long estimatedSize,
        		long totalUsedQuota,
        		WebStorage.QuotaUpdater quotaUpdater)
        {
        	// Grants twice the estimated size, leaving headroom. For example, a 5 MB estimate
        	// yields a 10 MB quota.
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
        	// When the flag is off, the origin is denied. When fine location is already granted,
        	// it is allowed without being retained. Otherwise the callback is stored and the
        	// permission is requested, with a rationale dialog first if the platform asks for one.
        	if (geolocationEnabled) {
        		if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53280.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        			callback.invoke(origin, true, false);
        		} else {
        			// Stored before the request so onRequestPermissionsResult, matching request
        			// code 1, can answer it later.
        			pendingGeoCallback = callback;
        			pendingGeoOrigin = origin;
        			if (ActivityCompat.shouldShowRequestPermissionRationale(Html53280.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
        				String prompt = getString(R.string.location_permission_request);
        				DialogInterface.OnClickListener onPromptMadeCallback = new DialogInterface.OnClickListener() {
        					public final void onClick(DialogInterface dialog, int which) {
        						switch (which) {
        							case DialogInterface.BUTTON_POSITIVE:
        								// Request code 1 must match the case in
        								// onRequestPermissionsResult, or the stored callback is
        								// never answered.
        								ActivityCompat.requestPermissions(Html53280.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        								break;
        							case DialogInterface.BUTTON_NEGATIVE:
        								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        								break;
        						}					
        					}
        				};
        				DialogInterface.OnCancelListener onDismissCallback = new DialogInterface.OnCancelListener() {
        					public final void onCancel(DialogInterface dialog) {
        						// Dismissing the dialog without a button denies the origin, the
        						// same as pressing cancel.
        						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);					
        					}
        				};
        				new android.support.v7.app.AlertDialog.Builder(Html53280.this)
        						.setMessage(prompt)
        						.setPositiveButton(android.R.string.ok, onPromptMadeCallback).setNegativeButton(android.R.string.cancel, onPromptMadeCallback)
        						.setOnCancelListener(onDismissCallback).create().show();
        			} else
        				ActivityCompat.requestPermissions(Html53280.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        		}
        	} else {
        		callback.invoke(origin, false, false);
        	}
        }
    }
    
    private final class AppWebViewClient extends WebViewClient {
    	/**
    	 * The last URL this client loaded or handed off. It starts empty and is reloaded when
    	 * about:blank is requested.
    	 */
    	String lastUrl = "";
    	
        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
        	pageLoading = false;
        	if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            // Writes cookies from memory to storage once each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Lets onCreateOptionsMenu restore the spinner if the menu is created while a load is
        	// running.
        	pageLoading = true;
        	startRefreshAnimation();
        }
        
        @Override
        public final void onReceivedError(
        		WebView view, 
        		int errorCode, 
        		String description, 
        		String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// The checks run in order: the external-app helper, then the scheme-specific intents,
        	// then the openExternally choice. An empty or null URL skips the first two.
        	if (url != null && !url.equals("")) {
	        	Uri requestUrl = Uri.parse(url);
	        	String scheme = null;
	        	if (requestUrl != null)
	        		scheme = requestUrl.getScheme();
	        	
        		// If the helper recognises the URL but cannot open it, control falls through to
        		// the scheme checks.
        		if (ExternalLinkHelper.isExternalAppUrl(url))
        			if (ExternalLinkHelper.openInExternalApp(Html53280.this, url))
        				return true;

        		if (scheme != null) {
        			// A tel link opens the dialer without placing a call. If no dialer exists, a
        			// toast is shown and the link is consumed without loading anything.
        			if (scheme.equals("tel")) {
        				try {
        					Intent myIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        					startActivity(myIntent);
        					lastUrl = url;
        					return true;
        				} catch(Exception e) {
        					Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
        		            return true;
        				}
        			} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
        				try {
        					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        					startActivity(myIntent);
        					lastUrl = url;
        					return true;
        				} catch(Exception e) {
        					view.loadUrl(url);
        		            lastUrl = url;
        		            return true;
        				}
        			} else if (scheme.equals("vnd.youtube")) {
        				try {
        					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        					startActivity(myIntent);
        					lastUrl = url;
        					return true;
        				} catch(Exception e) {
        					view.loadUrl(url);
        		            lastUrl = url;
        		            return true;
        				}
        			}
        		}
        	}
        	
        	// In this branch every path returns true. Non-asset URLs go to the browser, while
        	// asset URLs and URLs the browser can't take load in the view.
        	if (openExternally) {
        		try {
            		if (!URLUtil.isAssetUrl(url))
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							return true;
						} catch (ActivityNotFoundException anf) {
							view.loadUrl(url);
		            		lastUrl = url;
		            		return true;
						}
            		else {
            			view.loadUrl(url);
            			lastUrl = url;
            			return true;
            		}
        		} catch (Exception e) {
        			view.loadUrl(url);
        			lastUrl = url;
        			return true;
        		}
        	} else {
	            // The asset webkit folder URL returns false, so the WebView loads it itself.
	            // about:blank reloads lastUrl instead. Any other URL is loaded explicitly and
	            // recorded.
	            if (!url.equals("file:///android_asset/webkit/")) {
		            if (!url.equals("about:blank")) {
			            view.loadUrl(url);
			            lastUrl = url;
		            } else {
		            	// about:blank goes back to the last loaded URL
		            	view.loadUrl(lastUrl);
		            }
		            return true;
	            } else
	            	return false;
        	}
        }
    };

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	/** Called when the activity is first created. */
	@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53280_activity_title);
		
        // Must be created before the getInstance calls in onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);
		
        webView = (WebView)findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new AppChromeClient());
        // Enables geolocation in the WebView only when the flag is set. The chrome client checks
        // the same flag before granting.
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, for example
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21, allows mixed content in compatibility mode and accepts third-party cookies
        // for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {	
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Sets the plugin state only above API 7.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers each download URL, with its MIME type, to an app that can view it. If none can,
        // the URL opens in the browser.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException anf) {
                	ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });
    	// getStringExtra returns null when the extra is absent, which the check below treats like
    	// an empty path.
    	String pagePath = "";
    	Intent i = getIntent();
    	if (i != null)
    		pagePath = i.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
        // Saved history wins over the page extra; a missing, empty or ".."-bearing page extra
        // falls back to the configured content URL on a fresh start.
        if (savedInstanceState != null || pagePath == null || pagePath.equals("") || !isPathWithinPageFolder(pagePath)) {
        	if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
        	else {
        		String contentUrl = getString(R.string.Html53280_webview_content);
        		webView.loadUrl(contentUrl);
        	}
        } else {
        	String pageUrl = "file:///android_asset/Html53280" + pagePath;
        	webView.loadUrl(pageUrl);
        }
		
        // Shows the content banner in the layout's ad container once the page load has started.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu Menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, Menu);

		refreshItem = Menu.findItem(R.id.refresh);
		// Shows the spinner if a load started before the menu existed.
		if (pageLoading)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(Menu);
	}

	@Override    
	  protected void onDestroy() {
	     super.onDestroy();
	  }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the WebView history. Only when there is no history left does
	    // the activity handle the key.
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
	        	// Reloads the current page, and onPageStarted then shows the spinner.
	        	if (webView != null)
	        		webView.reload();
	        	return  true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    // Pauses the WebView and stops cookie syncing. onResume reverses both.
	    invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Answers only when a prompt is stored. Access is granted only if the first result
				// is granted, so an empty result array, as from a cancelled request, denies it.
				// Clearing both fields keeps a later result from answering the same callback
				// twice.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // saveState puts the WebView's back/forward list into the bundle.
	    super.onSaveInstanceState(outState);
	    // onCreate passes this saved state to restoreState on recreation.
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
