// Stand-in for the Flurry agent's session listener, under the name the app implements.
package com.flurry.android;

public interface b
{
    /** A session has started. */
    void a();
}
