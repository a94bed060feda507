/*
 * Uses Html53255 to check behaviour the screens share: the options menu starts the class listed
 * for each item, the "none" ad network leaves the ad layout empty, and starting and stopping the
 * screen reach the analytics tracker.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** The base screen: navigation, ads for network "none", analytics. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest
{
    @Test
    public void navigationStartsTheChosenScreen()
    {
        Html53255 activity = Robolectric.setupActivity(Html53255.class);
        String[] classes = activity.getActivityClasses();
        // Menu item ids are Menu.FIRST plus the class index, so the last item should start the
        // last listed class.
        int last = classes.length - 1;
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first item is titled after Html53255 itself.
        assertEquals(activity.getString(R.string.Html53255_activity_title), menu.findItem(Menu.FIRST).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(Menu.FIRST + last)));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(classes[last], started.getComponent().getClassName());
    }

    @Test
    public void networkNoneShowsNoAds()
    {
        Html53255 activity = Robolectric.setupActivity(Html53255.class);
        assertFalse(new MivorioActivity.AdHelper().isEnabled(activity, "none"));
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
        AdManager.refresh();
        assertEquals(0, ads.getChildCount());
        // With ads off, the layout stays empty after refresh and the banner adapter reports that
        // it showed nothing.
        assertFalse(AdManager.bannerAdapter(AdManager.AD_NETWORK).show(activity, ads, AdConfig.AdPlacement.BOTTOM));
    }

    @Test
    public void screenStartAndStopReachAnalytics()
    {
        ActivityController<Html53255> controller = Robolectric.buildActivity(Html53255.class).create();
        com.google.analytics.tracking.android.l tracker = com.google.analytics.tracking.android.l.a(controller.get());
        // Read after create but before start, so the assertions below compare against the value
        // start and stop move away from and back to.
        int started = tracker.b;
        controller.start();
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        // The last hit after start is an appview (&t) whose screen name (&cd) is the activity's
        // canonical class name.
        assertEquals("appview", hit.get("&t"));
        assertEquals(Html53255.class.getCanonicalName(), hit.get("&cd"));
        assertEquals(started + 1, tracker.b);
        controller.pause().stop();
        assertEquals(started, tracker.b);
    }
}
