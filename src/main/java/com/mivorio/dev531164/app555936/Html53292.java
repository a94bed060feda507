/*
 * Shows bundled HTML pages in a WebView. onCreate configures the view and installs two clients:
 * one raises database quotas and answers geolocation prompts, the other routes link clicks and
 * drives the refresh spinner. It then loads saved state, a default URL resource, or an asset page
 * named by an intent extra. A geolocation prompt that needs the runtime permission parks its
 * callback and origin in fields, and onRequestPermissionsResult (request code 1) answers and
 * clears them. Lifecycle methods pause and resume the WebView and cookie syncing together.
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

public class Html53292 extends MivorioActivity {
	/**
	 * Found in the layout by onCreate and then shared by both clients, the menu handlers and the
	 * lifecycle methods.
	 */
	WebView webView;
	int pageIndex = -1;
	private int fileIndex = -1;
	/**
	 * When true, shouldOverrideUrlLoading hands non-asset links to the browser instead of the
	 * WebView.
	 */
	private boolean forceExternal = false;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every use checks it
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still show
	 * the spinner.
	 */
	private boolean pageLoading = false;

	// Invokes a method on the WebView if it exists.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name; if it is missing or
				// throws, the exception is swallowed and the call does nothing.
				java.lang.reflect.Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
	
		// Raise the database quota to twice the estimated database size
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// For example, an estimate of 5 MB sets the quota to 10 MB; current and total usage
			// are not considered.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
	      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	         if (locationEnabled) {
	            // Without the permission, the callback and origin are stored so
	            // onRequestPermissionsResult can answer the page once the user decides.
	            if (ContextCompat.checkSelfPermission(Html53292.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	               // Save callback in case we need it later
	               geoCallback = callback;
	               geoOrigin = origin;
	               
	               // The rationale dialog's OK button requests the permission; Cancel or
	               // dismissing the dialog denies, so the page is not left waiting for an answer.
	               if (ActivityCompat.shouldShowRequestPermissionRationale(Html53292.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
	                  String message = getString(R.string.location_permission_request);
	                  DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which) {
	                        switch (which){
	                           case DialogInterface.BUTTON_POSITIVE:
	                              // Request code 1 must match the case in
	                              // onRequestPermissionsResult, which is where the saved callback
	                              // is answered.
	                              ActivityCompat.requestPermissions(Html53292.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
	                              break;
	                        
	                           case DialogInterface.BUTTON_NEGATIVE:
	                              geoCallback.invoke(geoOrigin, false, false);
	                              break;
	                        }
	                     }
	                  };
	                  DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
                              geoCallback.invoke(geoOrigin, false, false);
						}
					};
					
	                  new android.support.v7.app.AlertDialog.Builder(Html53292.this)
	                     .setMessage(message)
	                     .setPositiveButton(android.R.string.ok, onClick)
	                     .setNegativeButton(android.R.string.cancel, onClick)
	                     .setOnCancelListener(onCancel)
	                     .create()
	                     .show();
	               } else {
	                 // No explanation needed, we can request the permission.
	                 ActivityCompat.requestPermissions(Html53292.this,
	                         new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	                         1);
	               }               
	            } else { 
	               // Permission has already been granted
	               callback.invoke(origin, true, false);
	            }
	         } else {
	            // Geolocation not enabled for this activity
	            callback.invoke(origin, false, false);
	         }
	      }

	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL routed through shouldOverrideUrlLoading; it starts empty and is what an
		 * about:blank navigation reloads.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Clearing the action view swaps the progress layout set by refreshMenu back to
				// the plain refresh icon.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			refreshMenu();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs skip the scheme checks and go straight to the loading rules
			// below.
			if (url != null && !url.equals("")) {
				Uri u = Uri.parse(url);
				String scheme = null;
				if (u != null)
					scheme = u.getScheme();
				// The external-app helper gets the first chance; only if it reports success does
				// the method stop here.
				if (ExternalLinkHelper.isExternalAppUrl(url) && ExternalLinkHelper.openInExternalApp(Html53292.this, url))
					return true;
				if (scheme != null) {
					// A tel link opens the dialer; if that fails, a toast is shown and true is
					// still returned so the WebView never tries to load it.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// mailto, geo and market links go to a viewing app; with no app to handle
					// them, the WebView loads the URL itself.
					if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			boolean handled;
			// Non-asset URLs open in the browser, while asset URLs, and any URL whose hand-off
			// fails, load in the WebView.
			if (forceExternal) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (android.content.ActivityNotFoundException e) {
							// If the link isn't recognized by the system, fallback to loading it in the WebView
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					// A blank page reloads the last visited url
					view.loadUrl(lastUrl);
				}
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
			    String url) {
			// Passes every request through unchanged.
			return super.shouldInterceptRequest(view, url);
		}

	}

	@Override
	protected final String getActivityType() {
        return "HTML Archive"; 
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show is decided by the shared helper using the "none" key.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
        return getString(R.string.Html53292_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	/**
	 * Drives all four zoom-related settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Gates both enabling geolocation on the WebView and granting it in the prompt handler.
	 */
	private boolean locationEnabled = false;
	/**
	 * Pending geolocation request: set by the prompt handler and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page started loading before the menu existed, the spinner is applied now.
		if (pageLoading) {
			refreshMenu();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		// The refresh item is consumed even when there is no WebView to reload.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			success = true;
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	protected final void refreshMenu() {
		if (refreshItem != null) {
			// Replaces the refresh icon with a progress layout until onPageFinished clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = false;
		// Back steps through the WebView's history first; only with no history left does the
		// default key handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			success = true;
		} else {
			success = super.onKeyDown(keyCode, event);
		}

		return success;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override  
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this history when the activity is recreated.
        webView.saveState(outState);
    }

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53292_activity_title);
		
		// The sync manager must exist before onPageFinished, onPause or onResume call getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any loadUrl, so the first navigation already goes
		// through them.
		webView.setWebChromeClient(new ChromeClient());
		if (locationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later need explicit opt-in for mixed HTTP/HTTPS content and third-party
		// cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Set zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Allows pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Hands the download to an app that handles its URL and MIME type, falling back to
				// the browser helper when no app matches.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}

		});

		String page = "";
		Intent i = getIntent();
		if (i != null) {
			page = i.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		// Saved state wins, as after recreation; otherwise a missing or empty page extra loads the
		// default content URL.
		if (savedInstanceState != null || page == null || page.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html53292_webview_content));
			}
		} else {
			String url = "file:///android_asset/Html53292" + page;
            webView.loadUrl(url);
		}
		
		// Places a content banner in the layout's ad container.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused through reflection, and cookie syncing stops until onResume
		// restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
   @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	      int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Answers only a pending prompt. An empty result array counts as denied, and the
				// fields are cleared so the callback is answered once; with nothing pending,
				// handling falls through to the superclass.
				if (geoCallback != null && geoOrigin != null) {
					boolean allowed = (grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED);
					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending geolocation request: let the superclass handle it
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
}
