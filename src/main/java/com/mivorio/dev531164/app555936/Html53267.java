/*
 * Shows a bundled HTML page in a WebView, with an ad banner below it. onCreate configures the
 * WebView and attaches ChromeClient for location prompts and storage quota, PageViewClient for
 * link routing and the refresh spinner, and a download listener. It then picks the first page from
 * saved state, a checked navigation extra or a string resource. Each link click passes through
 * shouldOverrideUrlLoading, which hands some schemes to other apps and loads the rest in this
 * WebView. The loading flag and refreshItem are shared between the page client and the options
 * menu, and geoCallback/geoOrigin carry a pending location prompt from ChromeClient to
 * onRequestPermissionsResult.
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
import java.net.URI;
import java.net.URISyntaxException;

public class Html53267 extends MivorioActivity {
	private int counter = -1;
	int savedIndex = -1;
	/**
	 * When true, non-asset links that nothing else consumed are opened outside the app; it is
	 * false here, so such links load in this WebView.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling in ChromeClient; while it
	 * is false, every page request for location is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Hold the WebView's pending location callback while the system permission dialog is open;
	 * ChromeClient sets them and onRequestPermissionsResult consumes and clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one ChromeClient passes to requestPermissions for fine location.
		switch (requestCode) {
			case 1:
				if ( (geoCallback != null) && (geoOrigin != null) ) {
					// An empty grantResults array, which the system delivers when the request is
					// interrupted, counts as denied.
					boolean allowed = ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
					// The third argument false means the WebView does not keep the answer, so the
					// page will be asked again next time.
					geoCallback.invoke(geoOrigin, allowed, false);

					// Clearing both fields means a later code-1 result with nothing pending falls
					// through to the superclass instead of invoking a stale callback.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending geolocation request, so fall through to the default handling
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected String getActivityType() {
        return "HTML Archive";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html53267_activity_title);
	}
	
	WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html53267_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
        // unless createInstance has run first, so this must stay ahead of any page load.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		final PageViewClient client = new PageViewClient();
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// Web SQL databases go under the app's private data directory, built from the package
		// name.
		String dbDirectory = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(dbDirectory);

		webView.getSettings().setDomStorageEnabled( true );

		// Mixed content mode and per-WebView third-party cookies exist only from API 21, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP subresources such as images
			// instead of blocking them all.
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hiding the on-screen buttons keeps pinch zoom working without a zoom control overlay.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The download is offered to any app that views this URL and MIME type, for
				// example a PDF viewer for application/pdf.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// Couldn't handle the ACTION_VIEW, so just navigate to the URL - hopefully that works to download
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Saved state takes precedence over the navigation extra, so a valid extra loads its page
		// only on a fresh start. Without a valid extra or saved state, the start page comes from
		// the string resource.
		String redirectTo = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the checks below cover.
			redirectTo = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		if ( (savedInstanceState == null) && (redirectTo != null) && (!redirectTo.equals("")) && isInAssetFolder("file:///android_asset/Html53267" + redirectTo, "/android_asset/Html53267") ) {
			String url = "file:///android_asset/Html53267" + redirectTo;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// restoreState rebuilds the back/forward list written by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		} else {
            String url = getString(R.string.Html53267_webview_content);
            webView.loadUrl(url);
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writing the WebView history into the bundle is what lets onCreate take the restoreState
		// branch after rotation or process recreation.
		webView.saveState(outState);
	}

	/**
	 * Accepts the URL only if its path, after resolving "." and ".." segments, is base itself or
	 * lies under base. Example: redirect "page.html" gives path /android_asset/Html53267page.html,
	 * which neither equals base nor starts with base plus "/", so false; the slash check also
	 * rejects sibling folders whose names begin with the same text.
	 */
	private static boolean isInAssetFolder(String url, String base) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		try {
			// The four-argument URI constructor quotes characters that are illegal in a path, so
			// raw spaces do not break normalize; a syntax failure still returns false.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && (normalized.equals(base) || normalized.startsWith(base + "/"));
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
		/**
		 * The callback must be answered either now or after the permission dialog returns, or the
		 * page keeps waiting.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int fineLocPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html53267.this, Manifest.permission.ACCESS_FINE_LOCATION);
                // With the permission already held, location is granted at once.
                if (fineLocPermission == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Permission is denied, so ask for it
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53267.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        String message = getString(R.string.location_permission_request);

                        // Both buttons share one listener; OK asks the system, Cancel reports a
                        // refusal straight to the page.
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked, so request the permission - which will pop up the Android dialog
                                        ActivityCompat.requestPermissions(Html53267.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked, so indicate that the request was denied
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap also answers the page
                        // with a refusal.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html53267.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    } else {

                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Html53267.this,
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                1);
                    }
				}
			} else {
                // Geolocation is off, so refuse without keeping the answer.
                callback.invoke(origin, false, false);
            }
		}

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a database outgrows its quota, the new quota is twice the size it asked
			// for, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	private final class PageViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; an about:blank navigation reloads it.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag before touching the menu so onCreateOptionsMenu can show the spinner
			// if the menu is built later.
			loading = true;
			setRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				// Removing the action view puts back the plain refresh icon.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Flushes cookies from memory to storage after each page so they outlive the process.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView this method took care of the URL, either by
			// starting another app or by calling loadUrl itself; false lets the WebView load it
			// normally.
			boolean result = false;

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}

				// An external URL is consumed here only if openInExternalApp reports success; otherwise it
				// falls through to the scheme checks and the WebView handling below.
				if ( (ExternalLinkHelper.isExternalAppUrl(url)) && (ExternalLinkHelper.openInExternalApp(Html53267.this, url)) ) {
					result = true;
				} else if (scheme != null) {
					// tel links open the dialer prefilled rather than placing a call; on failure a
					// toast is shown and lastUrl keeps its old value.
					if (scheme.equals("tel")) {
						try {
							// Open the dialer with the specified phone number
							Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(i);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							result = true;
						}
					} else if ( scheme.equals("mailto") ||
								scheme.equals("geo") ||
								scheme.equals("market") ) {
						// Use the appropriate app to handle the given URL
						try {
							Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
							startActivity(i);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							// If no app can view the URL, it is loaded in the WebView instead.
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							// Use the app that knows how to handle YouTube
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
							startActivity(intent);
							lastUrl = url;
							result = true;
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
				}
			}

			// Reached for ordinary links and for any URL that the scheme branches above did not
			// consume.
			if (!result) {
				if (openExternally) {
					// Open outside the app, unless it is an asset URL
					try {
						// Asset URLs are always loaded here, even in external mode.
						if (!URLUtil.isAssetUrl(url)) {
							try {
								ExternalLinkHelper.openInBrowser(view.getContext(), url);

								lastUrl = url;
								result = true;
							} catch (ActivityNotFoundException e) {
								view.loadUrl(url);

								lastUrl = url;
								result = true;
							}
						} else {
							view.loadUrl(url);

							lastUrl = url;
							result = true;
						}
					} catch (Exception ex) {
						view.loadUrl(url);
						
						lastUrl = url;
						result = true;
					}
				} else {
					// The webkit asset URL is the one case that returns false, leaving the WebView
					// to load it itself.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url);

							lastUrl = url;
							result = true;
						} else {
							// An about:blank navigation is replaced by reloading the last handled
							// URL, and lastUrl is left unchanged.
							view.loadUrl(lastUrl);

							result = true;
						}
					}
				}
			}

			return result;
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can swap its icon for a progress view.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			setRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	protected void setRefreshing() {
		if (refreshItem != null) {
			// Replaces the refresh icon with the refresh_progress layout until onPageFinished
			// clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// reload repeats the current page load, which fires onPageStarted and so shows
					// the spinner again.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it, ignoring lookup and
	 * invocation failures so the lifecycle carries on when the method is absent.
	 */
	private void callWebViewMethod(String name){
		if (webView != null) {
			Class webViewClass = WebView.class;
			try {
				Method method = webViewClass.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	  
	@Override
	protected void onPause(){
		super.onPause();
		// Pauses the WebView and then stops cookie sync; onResume undoes both in the same order
		// after super.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
		 
	@Override
	protected void onResume(){
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	  
	@Override
	protected void onStart(){
	    super.onStart();
	}
	  
	@Override
	protected void onStop(){
	    super.onStop();
	}
	  
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	}
	  
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back first walks the WebView's history; only at the first page does the key reach the
	    // superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	  
	@Override
	  public void onBackPressed(){
	    super.onBackPressed();
	}

	@Override
	public String[] getActivityClasses() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}
}
