/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets, choosing at creation
 * between a page named in the launching intent, saved WebView state, or a default content URL.
 * onCreate configures the WebView and attaches two inner clients: PageWebViewClient routes clicked
 * links to dialer, viewer or browser intents or loads them in place, and drives a loading flag and
 * refresh-item spinner, while PageChromeClient raises storage quotas and answers geolocation
 * prompts. A pending geolocation callback waits in fields until onRequestPermissionsResult
 * receives request code 1. Lifecycle methods pause and resume the WebView and cookie syncing, and
 * save its state for recreation.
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

public class Html53313 extends MivorioActivity {
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds queries it
	 * with the key "none".
	 */
	private static MivorioActivity.AdHelper helper = new MivorioActivity.AdHelper();

	// Calls a no-argument WebView method by name, if the platform provides it.
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Any failure to find or invoke the method is swallowed, so on platforms without
				// it the call simply does nothing.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	int lastIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private int restoreIndex = -1;
	private boolean openExternally = false;
	private boolean loading = false;

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html53313_activity_title);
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
	 * Swaps the refresh item's action view for a progress layout; before the menu exists
	 * refreshItem is null and nothing happens, which is why onCreateOptionsMenu replays it when a
	 * load is already running.
	 */
	protected final void showLoading() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html53313_activity_title);
		
		// The sync manager must be created here because onResume, onPause and onPageFinished all
		// call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
		// geolocationEnabled and zoomEnabled are set by their field initializers, which run before
		// onCreate, so these settings follow those initial values.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Builds the app's private databases directory from the package name, so each package
		// installed from this code gets its own WebView database location.
		final String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		}

		// Pinch zoom, overview mode and wide viewport all follow zoomEnabled, while the on-screen
		// zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hands the download to any app that can view its URL and MIME type, and falls
                // back to opening the URL in a browser when no such app exists.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(i);
                } catch (ActivityNotFoundException ex) {
                	ExternalLinkHelper.openInBrowser(webView.getContext(), url);
                }
			}

		});

		boolean restored = false;
		String page = "";
		final Intent receivedIntent = getIntent();
		if (receivedIntent != null) {
			// A missing extra leaves page null, which, like an empty string, leaves pageUrl null
			// below.
			page = receivedIntent.getStringExtra("com.mivorio.dev531164.app555936.NAVIGATION_PAGE");
		}
		String pageUrl = null;
		if (page != null && !page.equals("")) {
			pageUrl = "file:///android_asset/Html53313" + page;
		}
		// Saved state takes priority over an explicit page from the intent. That page loads only
		// on a fresh start, and the default content loads only when there is neither.
		if (savedInstanceState == null && pageUrl != null && isAssetPageUrl(pageUrl)) {
			webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
				restored = true;
			}
			if (!restored) {
				webView.loadUrl(getString(R.string.Html53313_webview_content));
			}
		}
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Accepts only URLs whose path stays inside the activity's asset folder.
	private static boolean isAssetPageUrl(String url) {
		final String path = Uri.parse(url).getPath();
		if (path == null || !path.startsWith("/android_asset/Html53313")) {
			return false;
		}
		// Splits on both forward and back slashes so a ".." hidden behind a backslash is still
		// caught.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Restores the spinner when the menu is built while a page is already loading.
		if (this.loading) {
			showLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only with no earlier page does it fall through
		// to the default back handling.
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

		callWebViewMethod("onPause");

		// Cookie syncing is stopped while paused and restarted in onResume, mirroring the WebView
		// pause and resume calls.
		CookieSyncManager.getInstance().stopSync();
	}

	private GeolocationPermissions.Callback geoCallback = null;

	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
	) {
		switch (requestCode) {
			// Request code 1 matches the location requests made by PageChromeClient; with no
			// pending callback this case falls through to the superclass handler.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {

					// An empty result array, as when the request is interrupted, counts as a
					// denial.
					boolean allow =
						grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
					geoCallback.invoke(geoOrigin, allow, false);
					// Clearing the pending prompt stops a later result from answering the same
					// origin twice.
					geoCallback = null;
					geoOrigin = null;
					break;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	private final class PageChromeClient extends WebChromeClient {

		private PageChromeClient() {
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the size the page asked for, so a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				final int permissionState =
					ContextCompat.checkSelfPermission(Html53313.this, Manifest.permission.ACCESS_FINE_LOCATION);
				if (permissionState != PackageManager.PERMISSION_GRANTED) {

					// The callback and origin are kept in activity fields because the answer
					// arrives later, from the dialog or from onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// When the system says a rationale is due, the message is shown first and the
					// permission is requested only after the user taps OK.
					if (ActivityCompat.shouldShowRequestPermissionRationale(
						Html53313.this, Manifest.permission.ACCESS_FINE_LOCATION
					)) {
						final String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
											Html53313.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											1
										);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										geoCallback.invoke(geoOrigin, false, false);
									}
								}
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html53313.this)
							.setMessage(message)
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
						ActivityCompat.requestPermissions(
							Html53313.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							1
						);
					}
				} else {
					// Permission already held, so the origin is allowed without prompting and the
					// false flag keeps the choice from being remembered.
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation off, every origin is denied at once.
				callback.invoke(origin, false, false);
			}
		}
	}

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's history in the same bundle that onCreate later passes to
		// restoreState.
		webView.saveState(outState);
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Remembers the last URL this client loaded or handed off, so an about:blank request can
		 * reload it instead.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				final Uri uri = Uri.parse(url);
				final String scheme;
				if (uri != null) {
					scheme = uri.getScheme();
				} else {
					scheme = null;
				}
				// If the external-app helper declines or fails, the URL continues through the
				// scheme checks below.
				if (ExternalLinkHelper.isExternalAppUrl(url)) {
					if (ExternalLinkHelper.openInExternalApp(Html53313.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					// A tel link opens the dialer; if that fails a toast is shown, and the WebView
					// never tries to load the link itself.
					if (scheme.equals("tel")) {
						try {
							final Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(i);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						}
						return true;
					} else if (
						scheme.equals("mailto")
						|| scheme.equals("geo")
						|| scheme.equals("market")
					) {
						// When no app handles the link, the WebView loads it itself rather than
						// dropping the click.
						try {
							final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
						}
						return true;
					} else if (
						scheme.equals("vnd.youtube")
						) {
						try {
							final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
						}
						return true;
					}
				}
			}
			// With openExternally set, non-asset URLs go to the browser and asset URLs stay in the
			// WebView; any failure falls back to loading in place.
			if (openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinkHelper.openInBrowser(view.getContext(), url);
							lastUrl = url;
							return true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					return true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					lastUrl = url;
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Returning false lets the WebView load this URL with its default handling.
				return false;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// We'll do nothing.
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// We'll do nothing.
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			// Clears the flag set in onPageStarted so a menu built after this point shows the
			// plain refresh item.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Pushes cookies from this load to storage right away instead of waiting for the
			// periodic sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, final String url,
				final Bitmap favicon) {
			loading = true;
			showLoading();
		}
	}

}
