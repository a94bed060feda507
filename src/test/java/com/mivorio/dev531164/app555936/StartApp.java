/*
 * Starts the app the way its launcher does: it resolves the launch intent from the manifest,
 * builds that activity under Robolectric, then prints the title followed by the visible texts and
 * web page URLs of the view tree to standard output. Its only assertion is that a launch intent
 * exists.
 */
package com.mivorio.dev531164.app555936;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does, under Robolectric, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The launch intent is null when the manifest declares no launcher activity, which the
        // next assertion catches.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the layout
        // exists before printing.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent)
    {
        // Hidden and gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof WebView)
        {
            // Robolectric loads no page, so the shadow's last requested URL is printed instead.
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            // A TextView with empty text prints nothing and is not descended into.
            System.out.println(indent + ((TextView) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                // The indent is passed on unchanged, so every line has the same two-space indent
                // at any depth.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
