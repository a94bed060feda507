/*
 * Keeps one GoogleTracker, created by a holder class on first access; AnalyticsHelper calls init
 * with a context, then sendScreen and sendEvent. init builds the u config and ak tracker only
 * while the static enabled flag is true. On the first successful setup it syncs the stored opt-out
 * preference and installs a new default uncaught-exception handler. Hits are dropped while the
 * tracker is null or enabled is false.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;

import java.util.Map;

// Singleton wrapper around a Google Analytics tracker
public final class GoogleTracker {

	private com.google.analytics.tracking.android.ak tracker;
	com.google.analytics.tracking.android.u analyticsConfig;
	private Context appContext;
	private static boolean enabled = false;
	/**
	 * Both flags are static and are not assigned anywhere in this class.
	 */
	private static boolean disabled = true;
	
	private GoogleTracker() {
		
	}

	public static GoogleTracker getInstance() {
		return GoogleInstanceHolder.INSTANCE;
	}
	
	private static final class GoogleInstanceHolder {
		public static final GoogleTracker INSTANCE = new GoogleTracker();
	}
	
	public static boolean isDisabled() {
		return disabled;
	}
	
	public void init(final Context context) {
			
		// This is read before appContext is assigned, so it stays true until a call both has a
		// context and finds enabled true. The block below runs on exactly that call, because
		// tracker is set in the same branch.
		boolean firstTime = appContext == null;
		
		if (context != null) {
			if (enabled) {
                appContext = context.getApplicationContext();

                analyticsConfig = com.google.analytics.tracking.android.u.a(context);
                tracker = analyticsConfig.a("",
                        "");

				// Anonymize IPs and report the app version
				tracker.a("&aip", "1");
                tracker.a("&av", "5.0.11");
			}
		}

		if (firstTime) {
			if (tracker != null) {
				// Runs only on the first initialization
                final boolean optedOut = com.google.analytics.tracking.android.u
						.a(appContext).c();
				// Keep the stored preference in sync with the opt-out setting
				AnalyticsHelper.saveOptOut(appContext, !optedOut);

                com.google.analytics.tracking.android.q.a().a(300);

				Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread
						.getDefaultUncaughtExceptionHandler();
				// The previous default handler is handed to n before n replaces it as the default.
				Thread.UncaughtExceptionHandler myHandler = new com.google.analytics.tracking.android.n(tracker,
                        com.google.analytics.tracking.android.q.a(), uncaughtExceptionHandler, appContext);
				Thread.setDefaultUncaughtExceptionHandler(myHandler);
			}
		}
	}

	public void sendScreen(final String screenName) {
		if (tracker != null) {
			if (enabled) {
				if (!disabled) {
					tracker.a("&cd", screenName);
					Map<String, String> screenParams = com.google.analytics.tracking.android.z.b()
							.a();
					tracker.a(screenParams);
				}
			}
		}
	}

	/**
	 * Unlike sendScreen, this does not test disabled, so callers in AnalyticsHelper check
	 * isDisabled first.
	 */
	public void sendEvent(final String eventCategory,
			final String eventAction, String label, final Long value) {

		if (tracker != null) {
			if (enabled) {
				if (label == null) {
					// A null label is replaced by the package name. For example, logEvent("AdMob",
					// "Clicked") is sent with label "com.mivorio.dev531164.app555936".
					label = "com.mivorio.dev531164.app555936";
				}
				Map<String, String> eventParams = com.google.analytics.tracking.android.z
						.a(eventCategory, eventAction, label, value)
						.a();
				tracker.a(eventParams);
			}
		}
	}

}
