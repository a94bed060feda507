/*
 * Shows bundled HTML pages in a WebView and decides where each tapped link goes. tel, mailto, geo,
 * market and vnd.youtube links are handed to other apps through intents, and other links load in
 * the WebView itself, or in a browser when openExternally is set. PageViewClient tracks the
 * loading flag and lastUrl and swaps the refresh menu item between a progress view and its normal
 * look. ChromeClient grants storage quota and handles location prompts, keeping a pending callback
 * in geoCallback and geoOrigin until onRequestPermissionsResult answers it. onCreate configures
 * the WebView and picks the first page: saved state, an intent-supplied path checked by
 * isAssetPage, or a default URL resource.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class Html53281 extends MivorioActivity {

    /**
     * Returning true from shouldOverrideUrlLoading means this class has handled the URL. Returning
     * false lets the WebView load it normally.
     */
    private final class PageViewClient extends WebViewClient {
    	
    	/**
    	 * Holds the latest URL that was handed off or loaded, so that an about:blank navigation
    	 * can reload it.
    	 */
    	String lastUrl = "";

    	@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Uri uri = null;
    		String scheme = null;
    		if (url != null && !url.equals("")) {
    			uri = Uri.parse(url);
    			if (uri != null) {
    				scheme = uri.getScheme();
    			}
    			
    			// The helper gets the first chance at the URL. If it reports failure, handling
    			// falls through to the scheme checks below.
    			if (ExternalLinkHelper.isExternalAppUrl(url)) {
    				if (ExternalLinkHelper.openInExternalApp(Html53281.this, url))
    					return true;
    			}
    			
    			// Uri.parse yields no scheme for relative or malformed URLs, and those skip
    			// straight to the generic handling below.
    			if (scheme != null) {    				
    				// Returns true even when no dialer exists, so the WebView never tries to
    				// render a tel: URL as a page.
    				if (scheme.equals("tel")) {
    					// Start a dialer whit provided number
    					try {
    						Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    						startActivity(dialIntent);
    						lastUrl = url;
    						return true;
    					} catch (Exception ex) {
    						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
    						return true;
    					}
    				} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
    					try {
    						Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    						startActivity(emailIntent);	
    						lastUrl = url;
							return true;
    					} catch (Exception ex) {
    						view.loadUrl(url);
    						lastUrl = url;
    						return true;
    					}
    				} else if (scheme.equals("vnd.youtube")) {
    					try {
    						Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    						startActivity(emailIntent);
    						lastUrl = url;
							return true;
    					} catch (Exception ex) {
    						view.loadUrl(url);
    						lastUrl = url;
    						return true;
    					}
    				}
    			}
    		}
    		
    		// Stays false only when openExternally is off and the URL is the WebView's own asset
    		// folder. In that case the WebView performs the load itself.
    		boolean result = false;	
    		if (openExternally) {
    			try {
    				// Asset URLs are always kept in the WebView, even with openExternally on,
    				// because other apps cannot open files inside the APK.
    				if (!URLUtil.isAssetUrl(url)) {
    					try {
    						ExternalLinkHelper.openInBrowser(view.getContext(), url);
    						result = true;
        					lastUrl = url;
    					} catch (ActivityNotFoundException ex) {
    						// No activity available, load the page in webview
    						view.loadUrl(url);
    						result = true;	
        					lastUrl = url;
    					}
    				} else {
    					view.loadUrl(url);
    					result = true;
    					lastUrl = url;
    				}
				} catch (Exception ex) {
					view.loadUrl(url);	
					lastUrl = url;
					result = true;	
				}
    		} else {				
    			// This exact asset folder URL is left to the WebView by returning false.
    			if (!url.equals("file:///android_asset/webkit/")) {
    				// For example, after page X has loaded, about:blank loads X again and leaves
    				// lastUrl unchanged.
    				if (!url.equals("about:blank")) {
    					view.loadUrl(url);
    					lastUrl = url;
    				} else {
    					// A blank page reloads the last loaded url
    					view.loadUrl(lastUrl);    					
    				}
    				result = true;					
				}
    		}
    		return result;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {   
        	// onCreateOptionsMenu reads this flag, so a menu inflated in the middle of a load
        	// still shows the spinner.
        	loading = true;
        	Html53281.this.showLoading();
        }
        
        @Override
        public final void onPageFinished(WebView view, String url)
        {
        	loading = false;
        	// refreshItem stays null until the options menu has been inflated.
        	if (refreshItem != null) {
        		MenuItemCompat.setActionView(refreshItem, (View) null);
        	}
        	
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        		// Writes the cookies from this page load to persistent storage.
        		CookieSyncManager.getInstance().sync();
        	} else {
				CookieSyncManager.getInstance().sync();
        	}
        }
        
        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }
        
        @TargetApi(11)
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }
    
    /**
     * Answers storage quota and geolocation requests from page scripts.
     */
    @TargetApi(19)
    private final class ChromeClient extends WebChromeClient {
    	@Override
	    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grant twice the estimated database size
	        quotaUpdater.updateQuota(2 * estimatedSize);
	    }
	    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	    @Override
    	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {    		
    			// When permission is already granted, access is allowed for this request only; the
    			// false third argument means the answer is not remembered.
    			if (ContextCompat.checkSelfPermission(Html53281.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    		    	callback.invoke(origin, true, false);
    		    } else {
    		    	// Only one prompt can be pending at a time. A second prompt overwrites these
    		    	// two fields before the first one is answered.
    		    	geoCallback = callback;
	    			geoOrigin = origin;
    		    	// The system asks for an explanation when the user has denied the permission
    		    	// before. The dialog either starts the request or denies it at once.
    		    	if (ActivityCompat.shouldShowRequestPermissionRationale(Html53281.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
    		    		String message = getString(R.string.location_permission_request);
	    				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int id) {
	    						switch (id) {
	    						case DialogInterface.BUTTON_POSITIVE:
	    							// Request code 1 matches the case handled in
	    							// onRequestPermissionsResult.
	    							ActivityCompat.requestPermissions(Html53281.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	    							break;
	    						case DialogInterface.BUTTON_NEGATIVE:
	    							geoCallback.invoke(geoOrigin, false, false);
	    							break;
	    						}
	    					}
	    				};
	    				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    					@Override
	    					public void onCancel(DialogInterface dialog) {
	    						// Dismissing the dialog with Back or an outside tap denies access,
	    						// so the page is not left waiting for an answer.
	    						geoCallback.invoke(geoOrigin, false, false);
	    					}
	    				};
	    				new AlertDialog.Builder(Html53281.this)
	    				.setMessage(message)
	    				.setPositiveButton(android.R.string.ok, listener)
	    				.setNegativeButton(android.R.string.cancel, listener)
	    				.setOnCancelListener(cancelListener)
	    				.create().show();
    		    	} else {
    		    		ActivityCompat.requestPermissions(Html53281.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    		    	}    		    	
    		    }
    		} else {
    			// Geolocation is not enabled
    			callback.invoke(origin, false, false);
    		}
    	}
    }
    
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();

    WebView webView;
    MenuItem refreshItem;
    int requestCode = -1;
	private int lastState = -1;
	/**
	 * When true, non-asset links open in an external browser instead of the WebView.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	   
	/* (non-Javadoc)
	 * @see com.mivorio.dev531164.app555936.MivorioActivity#getActivityClasses()
	 */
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
		return getString(R.string.Html53281_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	// Invokes a no-argument WebView method by name, ignoring failures
	private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name. If the platform lacks it,
                // the call does nothing.
                Method pause = WebView.class.getMethod(name);
                pause.invoke(webView);		
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
	
	protected final void showLoading() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	// Checks that a page URL resolves to a file inside the bundled archive folder
	private static boolean isAssetPage(String url) {
		String path = Uri.parse(url).getPath();
		// Rejects any URL whose path does not begin under the archive folder inside android_asset.
		if (path == null || !path.startsWith("/android_asset/Html53281")) {
			return false;
		}
		// Splits on both forward and back slashes. For example,
		// "/android_asset/Html53281/a/../../x" contains a ".." segment and is rejected.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean performed = false;
		// Handles only request code 1, and only while a geolocation callback is waiting. Every
		// other result is passed to super.
		switch (requestCode) {
		case 1: {
			if (geoCallback != null && geoOrigin != null) {
				performed = true;				
				boolean allowed = false;
				// An empty grantResults array, which a cancelled request produces, counts as
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					allowed = true;					
				}
				boolean remember = false;
				geoCallback.invoke(geoOrigin, allowed, remember);
				// Clearing the pending pair keeps a later result from answering a request that has
				// already been answered.
				geoCallback = null;
				geoOrigin = null;
			}
			break;				
		}
		}
		if (!performed) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
    /** Called when the activity is first created. */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html53281_activity_title);

		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
                   
        // Get the webview from content view layout
        webView = (WebView) findViewById(R.id.webView1);
        
        // Set an event listener for the WebView        
        webView.setWebChromeClient(new ChromeClient());
        
        // WebView geolocation is switched on only when geolocationEnabled is true, and the same
        // flag decides ChromeClient's answer.
        if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true);    		
        }
        
        // Set WebViewClient that overrides requests
        PageViewClient client = new PageViewClient();

        // Set the client to the webview
        webView.setWebViewClient(client);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
    	// Puts Web SQL databases under the app's private data directory.
    	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // From Lollipop on, HTTPS pages may load some HTTP content, and third-party cookies are
        // accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoomEnabled drives all four zoom and viewport settings. The on-screen zoom buttons are
        // always hidden, while pinch zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
	    // Offers each download to any app that can view its MIME type. If no such app exists, the
	    // URL opens in a browser.
	    webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
	                                String contentDisposition, String mimetype,
	                                long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
			    }				    
			}
		});

        // This is the page that will be loaded at the start of the app
        String page = "";
        
     	// Get the intent that started this Activity and extract the string
     	Intent intent = getIntent();
     	if (intent != null) {
     		// The extra may be absent, giving null, which the check below handles.
     		page = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
     	}		
        
        if (savedInstanceState == null && page != null && !page.equals("") && isAssetPage("file:///android_asset/Html53281" + page)) {
        	String url = "file:///android_asset/Html53281" + page;
        	webView.loadUrl(url);
        } else {
    	    // Restored state always wins over an accepted page extra, which loads only on a fresh
    	    // start.
    	    if (savedInstanceState != null) {
    	    	webView.restoreState(savedInstanceState);
    	    } else {
    	    	// The default start URL comes from a string resource.
    	    	webView.loadUrl(getString(R.string.Html53281_webview_content));
    	    }
        }
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // Kept so the WebView client can switch this item between the spinner and its normal icon.
	    refreshItem = menu.findItem(R.id.refresh);
    
	    if (loading) {
    		showLoading();
    	}
		
	    boolean res = super.onCreateOptionsMenu(menu);
	    return res;
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean invoked = false;
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        invoked = true;
	    } else {
			invoked = super.onKeyDown(keyCode, event);
	    }
	    return invoked;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
	        if (webView != null) {
	            // Reloading fires onPageStarted again, which brings the spinner back.
	            webView.reload();
	        }
	        result = true;
	        break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Pauses the WebView and stops cookie syncing while the activity is in the background.
			// onResume undoes both.
			callWebViewMethod("onPause");
			CookieSyncManager.getInstance().stopSync();
		} else {
			callWebViewMethod("onPause");
			CookieSyncManager.getInstance().stopSync();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			callWebViewMethod("onResume");
			CookieSyncManager.getInstance().startSync();
		} else {
			callWebViewMethod("onResume");
			CookieSyncManager.getInstance().startSync();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Saves the WebView's back/forward list so that onCreate can restore it instead of loading
		// a start page.
		webView.saveState(outBundle);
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
