// Stand-in for the usage counter of the Google Analytics v3 SDK, under the name the app calls.
package com.google.analytics.tracking.android;

import java.util.EnumSet;

public class t
{
    private static final t instance = new t();
    final EnumSet<a> used = EnumSet.noneOf(a.class);
    boolean disabled;

    public enum a
    {
        EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP
    }

    public static t a()
    {
        return instance;
    }

    public synchronized void a(a field)
    {
        if (!disabled)
        {
            used.add(field);
        }
    }

    /** While true, uses are not counted. */
    public synchronized void a(boolean disable)
    {
        disabled = disable;
    }
}
