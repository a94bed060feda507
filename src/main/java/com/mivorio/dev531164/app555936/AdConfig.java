package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.provider.Settings;

/** Where banners go, and whether they animate. */
final class AdConfig
{
    static final class AdPlacement
    {
        static final int CONTENT = 0;
        static final int TOP = 1;
        static final int BOTTOM = 2;
    }

    static final class Animations
    {
        /** Banners slide out unless the system's animations are switched off. */
        static boolean isEnabled(Activity activity)
        {
            return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0F) != 0.0F;
        }
    }
}
