/*
 * Shows bundled HTML pages in a WebView. On a fresh start it loads either the asset page named by
 * an intent extra or a default URL string resource; after recreation it restores the saved WebView
 * state instead. AppWebViewClient decides for each navigation it is asked about whether to hand
 * the URL to another app or load it in place, and it drives the shared loading flag and refresh
 * animation as pages start and finish. AppWebChromeClient answers geolocation prompts and, when
 * location permission is missing, parks the callback and origin in fields that
 * onRequestPermissionsResult later resolves under request code 1.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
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

public class Html53272 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;

	int savedIndex = -1;
	private int pendingRequestCode = -1;

	/**
	 * When true, shouldOverrideUrlLoading sends every non-asset URL to an external browser; while
	 * false, navigation stays inside the WebView.
	 */
	private boolean openExternally = false;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the progress view.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every prompt is answered with a
	 * denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a geolocation prompt that is waiting for a runtime permission answer; set together
	 * with pendingGeoOrigin and cleared after onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively; a missing
	 * method or a failing call is swallowed, so the call then does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		String[] strArray = getResources().getStringArray(R.array.activity_000_classes);
		return strArray;
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53272_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ad display is decided by the shared AdHelper for the key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/*
	 * Refresh animation
	 */
	protected final void startRefreshAnimation() {
		// The menu may not be built yet when a page starts loading, so the item can still be null
		// here; onPageFinished later clears the action view.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private final class AppWebViewClient extends WebViewClient {

		/**
		 * Last URL this client loaded or handed off; an about:blank request reloads it instead.
		 */
		String lastUrl = "";

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself; true means this method already
			// dealt with it.
			boolean result = false;

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url); // null check handled below
				String scheme = null;

				if (uri != null) {
					scheme = uri.getScheme();
				}

				// maybe it's an external URL
				if (ExternalLinkHelper.isExternalAppUrl(url)) {
					// If the helper cannot open the URL, control falls through to the scheme
					// checks below.
					if (ExternalLinkHelper.openInExternalApp(Html53272.this, url)) {
						return true;
					}
				}

				if (scheme != null) {
					// hand special schemes to other apps
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);

							lastUrl = url;

							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									R.string.dialer_not_available,
									Toast.LENGTH_SHORT).show();

							return true;
						}
					} else if (scheme.equals("mailto")
							|| scheme.equals("geo")
							|| scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(intent);

							lastUrl = url;

							return true;
						} catch (Exception e) {
							// if this is an unrecognized scheme simply try to
							// open it
							view.loadUrl(url);
							lastUrl = url;

							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);

							lastUrl = url;

							return true;
						} catch (Exception e) {
							// if this is an unrecognized scheme simply try to
							// open it
							view.loadUrl(url);
							lastUrl = url;

							return true;
						}
					}
				}
			}

			// Asset URLs always stay in the WebView; any other URL goes to a browser, falling back
			// to an in-place load when no activity can take it.
			if (openExternally) {
				// try to open the URL externally (unless it's an asset file)
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {

							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;

							result = true;

						} catch (ActivityNotFoundException ex) {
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
				// make sure we don't replace "chrome" URLs
				if (!url.equals("file:///android_asset/webkit/")) {
					// make sure we don't replace "about:blank" urls
					if (!url.equals("about:blank")) {
						// Loading explicitly and returning true records the URL in lastUrl; only
						// the webkit asset URL is left to the WebView by returning false.
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}

					result = true;
				}
			}

			return result;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Stops the refresh animation and pushes cookies to persistent storage once the page
			// is done.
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
	}

	private final class AppWebChromeClient extends WebChromeClient {

		/**
		 * Grants double the estimate, e.g. an estimated 5 MB database is allowed 10 MB.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Get access to twice the estimated size.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: feature off gives a denial, permission already held gives a grant,
			// otherwise the callback waits for a permission request.
			if (geolocationEnabled) {
				// we need location permissions for this
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html53272.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// keep the callback for later use
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// no permission so we can request it
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html53272.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						// The rationale dialog is shown only when the system says the user denied
						// the permission before.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the one onRequestPermissionsResult matches
									// for geolocation.
									ActivityCompat.requestPermissions(Html53272.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel or dismissal denies the prompt without asking the
									// system, so the page does not wait forever.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html53272.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, dialogListener)
						.setNegativeButton(android.R.string.cancel, dialogListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
					} else {
						// No rationale needed, so the system permission dialog is requested
						// directly.
						ActivityCompat.requestPermissions(Html53272.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// permission is granted
					callback.invoke(origin, true, false);
				}
			} else {
				// we don't need location permissions for this
				callback.invoke(origin, false, false);
			}
		}
	}

	private static AdHelper helper = new AdHelper();

	/** Android Activity Methods */

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html53272_activity_title);

		/*
		 * Setup persisting cookies
		 */
		CookieSyncManager.createInstance(this);

		/*
		 * Setup the basics for the main view
		 */
		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client must be set before prompts arrive, since it owns geolocation and
		// storage quota handling.
		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// The database path is built from the package name, so each app install uses its own
		// directory.
		String databasePath = "/data/data/" + getPackageName()
			+ "/databases/";

		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies need API 21 calls, so older releases skip them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed HTTP and HTTPS content if necessary
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is set only above API 7.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when pinch zoom is enabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		/*
		 * Setup download support
		 */
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are offered to any app that views this URL and MIME type, and
				// otherwise open in a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinkHelper.openInBrowser(Html53272.this.webView.getContext(), url);
				}
			}
		});

		// check if a local page was requested
		String page = "";

		Intent intent = getIntent();

		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}

		// Saved state wins over a requested page, and the default URL loads only when neither
		// exists.
		if (savedInstanceState == null && page != null && !page.equals("")) {
			String url = "file:///android_asset/Html53272" + page;

			// Saved state takes priority over a requested page, so it loads only on a fresh
			// start.
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			/*
			 * Restore any persisted state from previous onSaveInstanceState
			 * call
			 */
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html53272_webview_content));
		}

		/*
		 * Show content ads
		 */
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content banner goes into the layout's contentAdLayout container.
		AdManager.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
	protected void onResume() {
		super.onResume();

		/*
		 * Resume the WebView
		 */
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground, matching the stopSync
		// in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * Pause the WebView
		 */
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A code-1 result with no pending prompt falls through to the superclass, like any other
		// request code.
		switch (requestCode) {
		case 1:
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				// An empty result array, as from an interrupted request, counts as a denial.
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// no pending request, fall through

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Storing the WebView history here is what lets onCreate call restoreState instead of
		// reloading a page.
		super.onSaveInstanceState(outState);
		/*
		 * Save the WebView state so it can be restored later
		 */
		webView.saveState(outState);
	}

	/*
	 * Menu related code
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);

		// keep the refresh item for the loading animation
		refreshItem = menu.findItem(R.id.refresh);

		// If a page is already loading when the menu is built, the progress view is applied at
		// once.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading fires onPageStarted, which starts the refresh animation again.
				webView.reload();
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/*
	 * Other key handlers
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back walks the WebView history first and only leaves the activity when no earlier page
		// exists.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
