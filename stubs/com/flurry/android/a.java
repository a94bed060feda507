// Stand-in for the Flurry analytics agent, which no registry serves, under the name the app calls.
// No Flurry session is ever started here (the app holds no Flurry key), so a() reports none and
// the app's FlurryHelper sends nothing.
package com.flurry.android;

import java.util.Map;

public final class a
{
    private static boolean sessionActive;

    /** Whether a Flurry session is running. */
    public static boolean a()
    {
        return sessionActive;
    }

    public static void a(String key, String value)
    {
    }

    public static void a(String eventId, Map<String, String> parameters)
    {
    }

    /** Ends the session. */
    public static void b()
    {
        sessionActive = false;
    }
}
