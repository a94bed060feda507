// Stand-in for the tracker of the Google Analytics v3 SDK, which no registry serves, under the
// name the app calls: it keeps the fields set on it and the hits sent, on this device only.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ak
{
    final Map<String, String> fields = new HashMap<String, String>();
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void a(String key, String value)
    {
        fields.put(key, value);
    }

    public void a(Map<String, String> params)
    {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
