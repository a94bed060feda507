/*
 * Hosts a WebView that shows pages bundled under the Html53287 asset folder, picking the start
 * page from an intent extra, saved state or a string resource. A custom WebViewClient routes
 * tapped links to dialer, viewer or browser intents and otherwise loads them in place, while a
 * WebChromeClient answers storage-quota and geolocation prompts. Geolocation requests the runtime
 * location permission, parks the WebView callback in fields and completes it in
 * onRequestPermissionsResult under request code 1. The page-loading state drives a spinner on the
 * refresh menu item, and lifecycle methods pause, resume and persist the WebView and cookie
 * syncing.
 */
package com.mivorio.dev531164.app555936;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Html53287 extends MivorioActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	int pendingLoads = -1;
	private int lastIndex = -1;
	
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; lets a menu created mid-load still show
	 * the spinner.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Read once in onCreate, where it sets five zoom and viewport settings together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation callback and origin while the permission dialog is open, so
	 * onRequestPermissionsResult or the dialog buttons can answer it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Uses reflection to call a no-argument method such as onPause()/onResume() on the WebView.
	 * Failures, including a missing method, are ignored.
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

	private final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; an about:blank navigation reloads it instead.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL skips the scheme dispatch entirely.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// Checked before any scheme test; if opening the external app fails, the URL still
				// goes through the scheme checks below.
				if (ExternalLinkHelper.isExternalAppUrl(url)) {
					if (ExternalLinkHelper.openInExternalApp(Html53287.this, url)) {
						return true;
					}
				}
				// The dial intent only fills in the number; if no dialer exists a toast is shown,
				// and the link is consumed either way.
				if (scheme != null && scheme.equals("tel")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						Html53287.this.startActivity(intent);
						lastUrl = url;
						return true;
					}
					catch (Exception ex) {
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				else if (scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))) {
					// mailto, geo and market links open in another app, falling back to loading
					// the URL in the WebView when starting the activity throws.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						Html53287.this.startActivity(intent);
						lastUrl= url;
						return true;
					}
					catch (Exception ex) {
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				}
				else if (scheme != null && scheme.equals("vnd.youtube")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						Html53287.this.startActivity(intent);
						lastUrl = url;
						return true;
					}
					catch (Exception ex) {
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				}
			}
			
			boolean status;
			// Returns true in every branch because navigation is done by hand: non-asset URLs go
			// to the browser, asset URLs and failed hand-offs load here.
			if (externalLinks) {
				status = true;
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
						}
						catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
						}
					}
					else {
						view.loadUrl(url);
						lastUrl = url;
					}
				}
				catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
				}
			}
			else {
				status = false;
				if (!url.equals("file:///android_asset/webkit/")) {
					status = true;
              		if (!url.equals("about:blank")) {
                		view.loadUrl(url);
                		lastUrl = url;
					}
                	else {
						view.loadUrl(lastUrl);
					}
				}
			}
			return status;
		}
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A reload from the menu also passes through here, so it starts the spinner too.
            loading = true;
            startRefreshAnimation();
        }
        
        @Override
		public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
            	// Clearing the action view puts back the plain refresh icon instead of the
            	// progress layout.
            	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
		}
		
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
        
        @Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	private final class AppChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With the flag off, every site is denied; with it on and the permission already held,
			// access is granted without being remembered.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53287.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        			callback.invoke(origin, true, false);
				}
				else {
					// Saved before asking, because the answer arrives later in the dialog
					// listeners or in onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53287.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						CharSequence message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html53287.this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the explanation dialog denies the origin at
										// once, with no system prompt.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html53287.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else {
						ActivityCompat.requestPermissions(Html53287.this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
					}
				}
			}
			else {
        		callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses() {
		// Reads the class list from a string array resource rather than hard-coding it.
		return getResources().getStringArray(com.mivorio.dev531164.app555936.R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53287_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
    /**
     * Swaps the refresh item's view for a progress layout; onPageFinished swaps it back.
     */
    protected final void startRefreshAnimation() {
		if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53287_activity_title);
        // Must run before any CookieSyncManager.getInstance() call, which happens in
        // onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts Web SQL databases under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Allows mixed HTTP/HTTPS content in compatibility mode and third-party cookies, both
			// of which need Lollipop or later.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays as set by zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if none exists
        // the URL goes to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                	ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });
        
		// Stays empty without an intent; getStringExtra returns null when the extra is absent,
		// which the test below also covers.
		String newUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			newUrl = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && newUrl != null && !newUrl.equals("")) {
			newUrl = "file:///android_asset/Html53287" + newUrl;
			webView.loadUrl(newUrl);
		}
		else {
			// Saved state is restored whenever there is one; otherwise the default content page
			// is loaded.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html53287_webview_content));
			}
		}

    	// Placed after the WebView setup so the banner goes into its own layout under the content.
    	AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
       	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebViewClient callbacks can change this item's action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
        	startRefreshAnimation();
        }
        
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else {
	    	return super.onKeyDown(keyCode, event);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	if (webView != null) {
	        		// The reload fires onPageStarted, which starts the spinner.
	        		webView.reload();
	        	}
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
        // Pauses WebView timers and media through the reflective helper, then stops cookie syncing
        // until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// An empty grantResults array, which happens when the request is interrupted,
					// counts as a denial.
					boolean res = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingGeoCallback.invoke(pendingGeoOrigin, res, false);
					// Cleared after one use so a later result with the same code falls through to
					// the default handling.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Mirrors onPause: resumes the WebView, then restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// This saved state is what onCreate restores on recreation.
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
