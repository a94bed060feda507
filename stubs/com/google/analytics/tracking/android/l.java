// Stand-in for the activity tracker of the Google Analytics v3 SDK (one per app), under the name
// and fields the app's AnalyticsHelper reads and writes.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class l extends ak
{
    private static l instance;

    /** Activities started and not stopped. */
    public int b;
    /** Session timeout in ms, and the time of the last stop. */
    public long c;
    public long d;
    /** Screen names by activity class name. */
    public final Map<String, String> e = new HashMap<String, String>();
    public final Names f = new Names();
    public final Clock g = new Clock();
    public Timer h;
    public TimerTask i;
    /** In the foreground; a new session starts with the next hit. */
    public boolean j;
    public boolean k;
    /** Sends a screen hit at each activity start. */
    public boolean a_5 = true;

    public static synchronized l a(Context context)
    {
        if (instance == null)
        {
            instance = new l();
        }
        return instance;
    }

    /** Cancels the timer that waits for the next activity start. */
    public synchronized void a()
    {
        if (h != null)
        {
            h.cancel();
            h = null;
        }
    }

    public static final class Names
    {
        /** Screen name configured for an activity class; none is configured here. */
        public String a(String className)
        {
            return null;
        }
    }

    public static final class Clock
    {
        public long a()
        {
            return System.currentTimeMillis();
        }
    }

    /** Ends the foreground state when no activity started within the delay. */
    public final class a extends TimerTask
    {
        public a(byte unused)
        {
        }

        @Override
        public void run()
        {
            j = false;
        }
    }
}
