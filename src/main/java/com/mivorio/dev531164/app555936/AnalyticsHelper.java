/*
 * Routes app analytics through three static switches. Activity start and stop, events and screens
 * go to the l tracker when analyticsEnabled is set, to GoogleTracker when googleEnabled is set,
 * and fetch the SecondaryTracker instance when secondaryEnabled is set. init must run first,
 * because logLabeledEvent and trackScreen skip their hit while appContext is null. The opt-out
 * choice is stored in default SharedPreferences under "enable_analytics" and is pushed to the u
 * config by refreshOptOut and onPreferenceChanged.
 */
package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/** Helper class to handle analytics calls */
public final class AnalyticsHelper {

	/**
	 * None of the three switches is reassigned in this class, so their initial values decide which
	 * branches run.
	 */
	private static boolean analyticsEnabled = true;
	private static boolean googleEnabled = false;
	private static boolean secondaryEnabled = false;
	private static Context appContext;

	static void resetSecondary() {
		if (secondaryEnabled) {
			SecondaryTracker secondary = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;
		}
	}

	static void onActivityStart(final Activity activity, final String screenName) {
		if (analyticsEnabled) {
			// Activity-start bookkeeping of the tracker, followed by an automatic screen hit
			final com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l
					.a(activity);
			com.google.analytics.tracking.android.t.a()
					.a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_START);
			tracker.a();
			// k is set only on a start where j is false and b is 0, and then only if c is 0, or c
			// is positive and g.a() exceeds d + c. For example, with c = 5000 and d = 1000, k is
			// set only once g.a() is above 6000.
			if (!tracker.j && tracker.b == 0
					&& !(tracker.c != 0L && (tracker.c <= 0L || tracker.g.a() <= tracker.d + tracker.c))) {
				tracker.k = true;
			}
			tracker.j = true;
			// b is the start counter that onActivityStop decrements, so starts and stops need to
			// pair up.
			tracker.b++;
			if (tracker.a_5) {
				Map<String, String> params = new HashMap<>();
				// The params carry only the hit type; the screen name is set on the tracker itself
				// as "&cd" before the send.
				params.put("&t", "appview");
				com.google.analytics.tracking.android.t.a().a(true);
				String canonicalName = activity.getClass().getCanonicalName();
				String activityName;
				// Screen names are cached in e by canonical class name. A miss is resolved through
				// f.a, falls back to the canonical name when that gives null, and is stored so the
				// next start of the same class skips the lookup.
				if (tracker.e.containsKey(canonicalName)) {
					activityName = tracker.e.get(canonicalName);
				} else {
					activityName = tracker.f.a(canonicalName);
					if (activityName == null) {
						activityName = canonicalName;
					}
					tracker.e.put(canonicalName, activityName);
				}
				tracker.a("&cd", activityName);
				tracker.a(params);
				com.google.analytics.tracking.android.t.a().a(false);
			}
		}
		if (googleEnabled) {
			if (!GoogleTracker.isDisabled()) {
				GoogleTracker.getInstance().sendScreen(screenName);
			}
		}

		if (secondaryEnabled) {
			SecondaryTracker secondary = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;
		}
	}

	static void onActivityStop(final Activity activity) {
		if (analyticsEnabled) {
			// Activity-stop bookkeeping; starts a timer once no activity is active
			final com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l
					.a(activity);
			com.google.analytics.tracking.android.t.a()
					.a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_STOP);
			tracker.b--;
			// The clamp keeps an unmatched stop from driving the counter negative: b = 0 becomes
			// -1 and then 0.
			tracker.b = Math.max(0, tracker.b);
			tracker.d = tracker.g.a();
			// When the counter drops to 0, a fresh Timer runs task i once after 1000 ms.
			if (tracker.b == 0) {
				tracker.a();
				tracker.i = tracker.new a((byte) 0);
				tracker.h = new Timer("waitForActivityStart");
				tracker.h.schedule(tracker.i, 1000L);
			}
		}

		if (googleEnabled) {
			if (!GoogleTracker.isDisabled()) {
				// This sends an event with empty category, action and label and value 0, not a
				// screen hit.
				GoogleTracker.getInstance().sendEvent("", "", "", 0L);
			}
		}

		if (secondaryEnabled) {
			SecondaryTracker secondary = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;
		}
	}

	static void init(final Context context) {
		appContext = context;

		if (googleEnabled) {
			GoogleTracker.getInstance().init(context);
		}

		if (secondaryEnabled) {
			SecondaryTracker secondary = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;
		}
	}

	/**
	 * Returns false for a null context or null preferences; otherwise returns the stored flag,
	 * which defaults to true if it was never saved.
	 */
	static boolean isAnalyticsEnabled(final Context context) {
		boolean check = false;

		if (context != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null) {
				check = prefs.getBoolean("enable_analytics",	true);
			}
		}
		return check;
	}

	static void saveOptOut(final Context context, final boolean enabled) {
		if (context != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("enable_analytics", enabled);
				// commit writes synchronously, so a following isAnalyticsEnabled call reads the
				// new value.
				editor.commit();
			}
		}
	}

	static void refreshOptOut(final Context context) {
		if (isTrackingEnabled()) {
			boolean optedIn = isAnalyticsEnabled(context);
			final com.google.analytics.tracking.android.u analyticsConfig = com.google.analytics.tracking.android.u
					.a(context);
			// The config receives the inverse of the stored flag, so a stored true passes false.
			analyticsConfig.a(!optedIn);
		}
	}

	static boolean isTrackingEnabled() {
        return analyticsEnabled || googleEnabled || secondaryEnabled;
	}

	/**
	 * Sends one event to both the l tracker and GoogleTracker; GoogleTracker.sendEvent replaces
	 * the null label.
	 */
	private static void logEvent(final String category, final String action) {
		logLabeledEvent(category, action, null);
		trackGoogleEvent(category, action, null);
		resetSecondary();
	}

	static void logLabeledEvent(final String category, final String action,
			final String label) {

		if (analyticsEnabled) {
			if (appContext != null) {
                final com.google.analytics.tracking.android.ak tracker = com.google.analytics.tracking.android.l
                        .a(appContext);
				tracker.a(com.google.analytics.tracking.android.z.a(category, action,
						label, null).a());
			}
		}

	}

	static void onAdClicked() {
		logEvent("AdMob", "Clicked");
	}

	static void onAdReceived() {
		logEvent("AdMob", "Received");
	}

	static void onAdFailed() {
		logEvent("AdMob", "Failed (Nothing Received)");
	}

	static void trackScreen(final String name) {
		if (analyticsEnabled) {
			if (appContext != null) {
                final com.google.analytics.tracking.android.ak tracker = com.google.analytics.tracking.android.l
                        .a(appContext);
				tracker.a("&cd", name);
				Map<String, String> screenParams = com.google.analytics.tracking.android.z.b().a();
				tracker.a(screenParams);
			}
		}
	}

	static void onPreferenceChanged(final Context context, final boolean optedOut) {
		new StringBuilder("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(")
				.append(optedOut).append(")");
		com.google.analytics.tracking.android.u analyticsConfig = com.google.analytics.tracking.android.u
				.a(context);
		// The u config is updated before either tracker branch, whatever the switches hold.
		analyticsConfig.a(optedOut);
		
		if (googleEnabled) {
			// On opt-out, the event is logged and q.a().c() is called before the GoogleTracker
			// config changes. On opt-in, the event goes out only after the change.
			if (optedOut) {
				AnalyticsHelper.logEvent("Analytics", "Disabled in Prefs");
                com.google.analytics.tracking.android.q.a().c();
			}

			GoogleTracker tracker = GoogleTracker.getInstance();

			if (tracker.analyticsConfig != null) {
				tracker.analyticsConfig.a(optedOut);
			}

			if (!optedOut) {
				AnalyticsHelper.logEvent("Analytics", "Enabled in Prefs");
			}
		} else if (secondaryEnabled) {
			if (optedOut) {
				AnalyticsHelper.logEvent("Analytics", "Disabled in Prefs");
                com.google.analytics.tracking.android.q.a().c();

			}

			SecondaryTracker tracker = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;

			if (!optedOut) {
				AnalyticsHelper.logEvent("Analytics", "Enabled in Prefs");
			}
		}	
		
	}

    static void refreshSecondary() {
        if (secondaryEnabled) {
            SecondaryTracker secondary = SecondaryTracker.SecondaryInstanceHolder.INSTANCE;
        }
    }

	static void trackGoogleScreen(final String screenName) {
		if (googleEnabled) {
			GoogleTracker.getInstance().sendScreen(screenName);
		}
	}
	
	static void trackGoogleEvent(final String eventCategory, final String eventAction,
			final String label) {
		if (googleEnabled) {
			if (!GoogleTracker.isDisabled()) {
				GoogleTracker.getInstance().sendEvent(eventCategory,
						eventAction, label, null);
			}
		}
	}

}
