/*
 * Shows bundled HTML pages in a WebView and picks the first page from one of three places: an
 * intent extra, saved state, or a string resource. onCreate sets up the WebView settings and two
 * clients. The chrome client handles storage quota and location prompts. The view client tracks
 * page loading and decides where each clicked link goes. The loading flag and refreshItem are
 * shared by the view client callbacks and onCreateOptionsMenu, so the progress view appears
 * whether the page load or the menu creation happens first. A location prompt that needs a runtime
 * permission keeps its callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it for request code 1.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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

public class Html53278 extends MivorioActivity {

	WebView webView;
	/**
	 * Assigned only when the options menu is created and null before that, which is why every use
	 * checks it first.
	 */
	MenuItem refreshItem;

	int navIndex = -1;
	private int savedIndex = -1;
	/**
	 * Chooses the branch in shouldOverrideUrlLoading: false loads ordinary links inside the
	 * WebView, true sends links that are not asset URLs to ExternalLinkHelper.openInBrowser.
	 */
	private boolean useExternalBrowser = false;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can show the progress
	 * view when the menu is built during a load.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate to switch on WebView geolocation, and in ChromeClient to decide whether a
	 * location prompt is refused at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
	 * together in onCreate.
	 */
	private boolean zoomEnabled = true;

	private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {

		// Guards against calls that arrive before onCreate has assigned the WebView.
		if (webView == null)
			return;

		try {
			// getMethod finds only public methods, so a name the running WebView lacks throws
			// NoSuchMethodException and the call does nothing.
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				com.mivorio.dev531164.app555936.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(com.mivorio.dev531164.app555936.R.string.Html53278_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(com.mivorio.dev531164.app555936.R.layout.webview_main);
	}

	/**
	 * Swaps the refresh item for the progress layout; the plain item comes back only when
	 * onPageFinished clears the action view.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(com.mivorio.dev531164.app555936.R.string.Html53278_activity_title);

		// createInstance has to run before the CookieSyncManager.getInstance() calls in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(com.mivorio.dev531164.app555936.R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

        if (this.geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new WebClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies are API 21 settings, so older devices skip
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);

		// Pinch zoom stays on when zoomEnabled is true, while the on-screen zoom buttons are
		// always hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Hands the download URL and its MIME type to any activity that can view them; if no
		// activity matches, the URL goes to ExternalLinkHelper.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ane) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String startPage = "";

		// A missing intent or extra leaves startPage null, which leads to the default page below.
		Intent intent = getIntent();
		if (intent != null)
			startPage = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");

		if (savedInstanceState == null && startPage != null && !startPage.equals("")) {
			String url = "file:///android_asset/Html53278" + startPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(com.mivorio.dev531164.app555936.R.string.Html53278_webview_content));
		}

		AdManager.showBanner(this, (LinearLayout) findViewById(
				com.mivorio.dev531164.app555936.R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev531164.app555936.R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(com.mivorio.dev531164.app555936.R.id.refresh);

		// The page may have started loading before the menu existed, so the progress view is
		// applied here as well.
		if (loading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;

		// Back moves through WebView history first; the superclass sees the key only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			retval = true;
		} else {
            retval = super.onKeyDown(keyCode, event);
        }

        return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

		switch (item.getItemId()) {

		case com.mivorio.dev531164.app555936.R.id.refresh:
			// The refresh item counts as handled even when there is no WebView to reload.
			if (webView != null)
				webView.reload();
            retval = true;
			break;
		default:
            retval = super.onOptionsItemSelected(item);
            break;
		}

        return retval;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, and onResume resumes it the same way.
		invokeWebViewMethod("onPause");
		// Stops cookie syncing while paused; onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
	}

    /**
     * Holds a location prompt that is waiting on the runtime permission dialog, for
     * onRequestPermissionsResult to answer.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size each time the quota is exceeded; for example, a 5
            // MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes: permission already held allows at once, permission missing
            // starts a request, and location turned off refuses.
            if (Html53278.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html53278.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    Html53278.this.pendingGeoCallback = callback;
                    Html53278.this.pendingGeoOrigin = origin;
                    // The rationale dialog runs first when Android asks for one. OK requests the
                    // permission with code 1, so the answer reaches onRequestPermissionsResult.
                    // Cancel or dismissing the dialog refuses the stored prompt directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html53278.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(com.mivorio.dev531164.app555936.R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html53278.this,
                                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                            1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html53278.this.pendingGeoCallback.invoke(Html53278.this.pendingGeoOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html53278.this.pendingGeoCallback.invoke(Html53278.this.pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html53278.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {

                        // Requests the permission with no rationale dialog, using the same code 1
                        // as the dialog path.
                        ActivityCompat.requestPermissions(Html53278.this,
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                1);
                    }
                }
            } else {
                // The third argument false means the refusal is not remembered, so the page may
                // prompt again.
                callback.invoke(origin, false, false);
            }
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
			case 1:
				if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
					// An empty grantResults array, as from an interrupted request, counts as a
					// refusal.
					boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
					// Clearing the pending prompt means a later code 1 result with no prompt
					// waiting goes to the superclass.
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					break;
				}
				// no pending request: fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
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
		super.onSaveInstanceState(outState);
		// The history saved here is what onCreate restores on recreation.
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

	private final class WebClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (View) null);
			// Flushes cookies to storage once each page finishes loading.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			updateRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true means this method has dealt with the URL itself, often by calling loadUrl
		 * and recording it in lastUrl; returning false lets the WebView load it.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean retval = false;
			Uri uri = null;
			String scheme = null;

			// A null or empty URL skips all scheme handling and goes straight to the mode branch
			// below.
			if (url != null && !url.equals("")) {

				uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}

	            // External-app URLs are tried first; if opening one fails, the URL continues to
	            // the scheme checks.
	            if (ExternalLinkHelper.isExternalAppUrl(url)) {
	                if (ExternalLinkHelper.openInExternalApp(Html53278.this, url))
	                    return true;
	            }

				if (scheme != null) {
					// A tel link opens the dialer. If that fails, a toast is shown and the URL is
					// still reported as handled, so the WebView never tries to load a tel link.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(),
									com.mivorio.dev531164.app555936.R.string.dialer_not_available,
									Toast.LENGTH_SHORT).show();
							return true;
						}
					}

					// mailto, geo and market links go to a viewing activity; if none can be
					// started, the WebView loads the link itself.
					if (scheme.equals("mailto") || scheme.equals("geo")
							|| scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception ex) {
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
						} catch (Exception ex) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			if (!useExternalBrowser) {
				// Only this exact webkit asset URL returns false, which leaves the load to the
				// WebView.
				if (url.equals("file:///android_asset/webkit/"))
					retval = false;
                else if (url.equals("about:blank")) {
					// reload the last page instead of showing a blank one
					view.loadUrl(lastUrl);
					retval = true;
                }
                else {
					view.loadUrl(url);
					lastUrl = url;
					retval = true;
                }
			} else {
				try {
					// Asset URLs stay inside the WebView even in external browser mode.
					if (URLUtil.isAssetUrl(url)) {
						view.loadUrl(url);
						lastUrl = url;
						retval = true;
					} else {
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							retval = true;
						} catch (ActivityNotFoundException ae) {
							view.loadUrl(url);
							lastUrl = url;
							retval = true;
						}
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					retval = true;
				}
			}

			return retval;
		}

	}
}
