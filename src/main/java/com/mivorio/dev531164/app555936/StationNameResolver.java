package com.mivorio.dev531164.app555936;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names a screen for the share text when no track title exists. Screens are counted by their
 * place in R.array.activity_000_classes.
 */
public final class StationNameResolver {
    private StationNameResolver() {
    }

    /**
     * The manifest label of the screen at index id, or the application's label when id is -1 or
     * names no screen.
     */
    public static String resolve(Context context, int id) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id >= 0 && id < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[id]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: fall back to the application's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /** The index of the calling screen in activity_000_classes, or -1 when it is not listed. */
    public static int resolveIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].trim().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
