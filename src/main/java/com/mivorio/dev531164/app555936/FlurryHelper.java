package com.mivorio.dev531164.app555936;

import java.util.HashMap;
import java.util.Map;

public final class FlurryHelper {

    /**
     * Every call in this class is guarded by the same check; when it is false, nothing else is
     * called.
     */
    public static void logPageView(String activityType) {
        if (com.flurry.android.a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev531164.app555936");
            // activity_type is added only for a non-null, non-empty value; package_name is always
            // present.
            if (activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            com.flurry.android.a.a("page_view", params);
        }
    }

    public static void logBannerAd() {
        if (com.flurry.android.a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev531164.app555936");
            com.flurry.android.a.a("banner_ad",params);
        }
    }

    /**
     * Ends the Flurry session.
     */
    public static void endFlurrySession() {
        if (com.flurry.android.a.a()) {
            com.flurry.android.a.b();
        }
    }


    /**
     * Checks to see if we're available or not.
     * <p/>
     * Because we only ever do anything if this returns true, it means just guarding all
     * Flurry calls with an if will result in safe behaviour.
     */
    public static boolean isFlurryAvailable() {
        // Equivalent to returning the check's result directly.
        if (com.flurry.android.a.a()) {
            return true;
        } else {
            return false;
        }
    }
}
