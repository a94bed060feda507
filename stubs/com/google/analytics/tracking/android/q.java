// Stand-in for the hit dispatcher of the Google Analytics v3 SDK, under the name the app calls.
// Hits stay on the device: dispatching only counts.
package com.google.analytics.tracking.android;

public class q
{
    private static final q instance = new q();
    int dispatchPeriod = 1800;
    int dispatches;

    public static q a()
    {
        return instance;
    }

    public void a(int seconds)
    {
        dispatchPeriod = seconds;
    }

    public void c()
    {
        dispatches++;
    }
}
