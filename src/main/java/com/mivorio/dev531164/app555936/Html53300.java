/*
 * Shows bundled HTML pages in a WebView and routes link taps to the dialer, other apps, the
 * browser or back into the WebView. onCreate configures the WebView, attaches PageViewClient and
 * ChromeClient, then loads saved state, an intent-supplied page under the asset folder, or default
 * content. PageViewClient sets the shared loading flag and swaps the refresh menu item for a
 * spinner; onCreateOptionsMenu re-checks that flag because the menu may appear after a load has
 * begun. For geolocation, ChromeClient stores the pending callback and origin and requests the
 * permission with code 1, and onRequestPermissionsResult answers the page and clears them. Pause
 * and resume are forwarded to the WebView by reflection, and cookie syncing stops and starts with
 * them.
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

public class Html53300 extends MivorioActivity {

	/**
	 * Static, so one helper serves every instance; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	WebView webView;
	MenuItem refreshItem;
	int fallbackCount = -1;
	private int savedIndex = -1;
	/**
	 * When true, URLs not handled by scheme go to the browser unless they are asset URLs; when
	 * false they load in this WebView.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restore
	 * the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer to every page prompt;
	 * while false, prompts are denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a page's geolocation prompt while the runtime permission request is in flight;
	 * onRequestPermissionsResult answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class PageViewClient extends WebViewClient {
		/**
		 * Last URL loaded or handed off, starting empty; a navigation to about:blank reloads it
		 * instead.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the action view removes the spinner that onPageStarted put on the refresh
			// item, then cookies are synced so they persist.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;

			boolean external = false;
			String scheme = null;
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// let ExternalLinkHelper handle the URLs it recognizes
				if (ExternalLinkHelper.isExternalAppUrl(url)) {
					// If the helper recognizes the URL but fails to open it, handling continues
					// with the scheme checks.
					if (ExternalLinkHelper.openInExternalApp(Html53300.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					// ACTION_DIAL only prefills the number. If no dialer exists, a toast is shown
					// and true is still returned so the WebView never tries to load the tel: URL.
					if (scheme.equals("tel")) {
						try {
							Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(dial);
							lastUrl = url;
							result = true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							result = true; // fail gracefully
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(mail);
							lastUrl = url;
							result = true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent yt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(yt);
							lastUrl = url;
							result = true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
				}
			}

			// Reached for http, https, file and any other scheme, or when the URL had no scheme.
			if (!result) {
				if (externalLinksEnabled) {
					try {
						if (URLUtil.isAssetUrl(url)) {
							external = false;
						} else {
							external = true;
						}

						if (external) { // URL is external to the APK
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
					} catch (Exception e) {
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				} else {
					// The webkit asset root is left unhandled (false), so the WebView loads it
					// itself; about:blank is replaced by lastUrl.
					if (!url.equals("file:///android_asset/webkit/")) {
						if (!url.equals("about:blank")) {
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						} else {
							view.loadUrl(lastUrl);
							result = true;
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method, access
	 * failure or exception inside it is swallowed, so the call becomes a no-op, as it is when
	 * webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53300_activity_title);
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
	 * No-op until onCreateOptionsMenu has stored refreshItem; onPageFinished removes the progress
	 * view again.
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

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html53300_activity_title);

		// The CookieSyncManager must exist before getInstance is used in onPageFinished, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		// Read at creation, so only the field's value at that moment decides the WebView setting.
		if (geolocationEnabled) {
            WebSettings settings = webView.getSettings();            
            settings.setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// hide the on-screen zoom buttons
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Each download is offered to an app that can view the URL with its MIME type; if none
		// exists it goes to ExternalLinkHelper's browser path.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Open the download with a matching app, else fall back to ExternalLinkHelper
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(url);
				intent.setDataAndType(data, mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					ExternalLinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String url = "";

		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		// Saved state wins over an incoming navigation page, and that page wins over the default
		// content.
		if (savedInstanceState == null && url != null && !url.equals("")) {
			url = "file:///android_asset/Html53300" + url;

			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restores the history written by onSaveInstanceState, so a recreated activity returns
			// to the same page.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53300_webview_content));
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Captured for PageViewClient. If a page is already loading when the menu is built, the
		// spinner is started here because onPageStarted could not set it.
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
		boolean result = false;

		// Back steps through WebView history while possible; only at the first page does default
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Consumes the event even when there is no WebView to reload.
			case R.id.refresh:
				if (webView != null) {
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
		// Pauses WebView activity and stops cookie syncing; onResume undoes both in the reverse
		// role.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the requests made in ChromeClient. An empty grantResults, as when the
			// request is interrupted, counts as denied; retain is false so the choice is not
			// remembered for the origin.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, allow, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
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
		// The WebView's history and state go into the bundle; onCreate restores them on
		// recreation.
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

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, e.g. an estimatedSize of 1,048,576 bytes yields a quota
			// of 2,097,152.
			long newSize = estimatedSize * 2;
			quotaUpdater.updateQuota(newSize);
		}

		@SuppressLint("InlinedApi")
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53300.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53300.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Show an explanation to the user asynchronously; after the user
						// accepts it, request the permission again.
						String message = getString(R.string.location_permission_request);
						// Negative denies the stored prompt; positive requests the permission,
						// whose result arrives with code 1.
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int answer) {
								switch (answer) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html53300.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									default:
										break;
								}
							}
						};
						// Dismissing the dialog without a button also denies the stored prompt.
						DialogInterface.OnCancelListener ok = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog ad = new android.support.v7.app.AlertDialog.Builder(Html53300.this).setMessage(message).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(ok).create();
						ad.show();
					} else {
						ActivityCompat.requestPermissions(Html53300.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
