// Stand-in for the configuration object of the Google Analytics v3 SDK, under the name the app
// calls: trackers by id and the app-wide opt-out.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class u
{
    private static u instance;
    private final Map<String, ak> trackers = new HashMap<String, ak>();
    private boolean optOut;

    public static synchronized u a(Context context)
    {
        if (instance == null)
        {
            instance = new u();
        }
        return instance;
    }

    public synchronized ak a(String name, String trackingId)
    {
        ak tracker = trackers.get(name + "|" + trackingId);
        if (tracker == null)
        {
            tracker = new ak();
            trackers.put(name + "|" + trackingId, tracker);
        }
        return tracker;
    }

    public boolean c()
    {
        return optOut;
    }

    public void a(boolean optOut)
    {
        this.optOut = optOut;
    }
}
