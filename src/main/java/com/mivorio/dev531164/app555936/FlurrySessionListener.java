/*
 * Implements com.flurry.android.b. Its a() callback passes the package name as "package_name" to
 * com.flurry.android.a.a, then sends an "app_launch" event that carries the same pair.
 */
package com.mivorio.dev531164.app555936;

import java.util.HashMap;
import java.util.Map;

final class FlurrySessionListener implements com.flurry.android.b {
    @Override
    public void a() {
        com.flurry.android.a.a("package_name",
                "com.mivorio.dev531164.app555936");

        Map<String, String> packageName = new HashMap<>();
        packageName.put("package_name", "com.mivorio.dev531164.app555936");
        com.flurry.android.a.a("app_launch", packageName);
    }
}
