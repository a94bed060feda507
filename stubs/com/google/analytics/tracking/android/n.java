// Stand-in for the exception reporter of the Google Analytics v3 SDK, under the name the app
// calls: it sends an exception hit, dispatches, and hands the exception on.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class n implements Thread.UncaughtExceptionHandler
{
    private final ak tracker;
    private final q serviceManager;
    private final Thread.UncaughtExceptionHandler original;

    public n(ak tracker, q serviceManager, Thread.UncaughtExceptionHandler original, Context context)
    {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(throwable));
        hit.put("&exf", "1");
        tracker.a(hit);
        serviceManager.c();
        if (original != null)
        {
            original.uncaughtException(thread, throwable);
        }
    }
}
