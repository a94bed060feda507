/*
 * Remembers the last banner request in static weak references and replays it. showBanner stores
 * the activity, container and placement before checking whether the activity wants ads, then runs
 * the banner adapter. refresh reads those three back, runs the interstitial adapter, empties the
 * container and calls showBanner again with the stored placement.
 */
package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Places the banner of the app's ad network. The network is "none": its adapters show nothing.
 */
final class AdManager
{
    static final String AD_NETWORK = "none";

    /**
     * Weak references let a finished activity and its views be collected; once either reference is
     * cleared, refresh does nothing.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<ViewGroup> lastContainer = new WeakReference<ViewGroup>(null);
    private static int lastPlacement = AdConfig.AdPlacement.CONTENT;

    static AnimatedBanner bannerAdapter(String network)
    {
        return new NoAdBannerAdapter();
    }

    static AnimatedBanner interstitialAdapter(String network)
    {
        return new NoAdInterstitialAdapter();
    }

    static void showBanner(Activity activity, ViewGroup container)
    {
        showBanner(activity, container, AdConfig.AdPlacement.CONTENT);
    }

    static void showBanner(Activity activity, ViewGroup container, int placement)
    {
        // Stored even when no ad is shown, so a later refresh always works on the most recent
        // screen.
        lastActivity = new WeakReference<Activity>(activity);
        lastContainer = new WeakReference<ViewGroup>(container);
        lastPlacement = placement;
        if (activity instanceof MivorioActivity && ((MivorioActivity) activity).shouldShowAds())
        {
            // Analytics and Flurry hear of the banner only when the adapter reports that it
            // showed.
            if (bannerAdapter(AD_NETWORK).show(activity, container, placement))
            {
                AnalyticsHelper.onAdReceived();
                FlurryHelper.logBannerAd();
            }
        }
    }

    /** On return to a screen: offers the interstitial, then shows the last banner again. */
    static void refresh()
    {
        Activity activity = lastActivity.get();
        ViewGroup container = lastContainer.get();
        if (activity instanceof MivorioActivity && ((MivorioActivity) activity).shouldShowAds() && container != null)
        {
            interstitialAdapter(AD_NETWORK).show(activity, container, lastPlacement);
            // Emptied before showBanner runs, so nothing from the previous show is left in the
            // container.
            container.removeAllViews();
            showBanner(activity, container, lastPlacement);
        }
    }
}
