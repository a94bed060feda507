/*
 * Overrides AnimatedBanner with fixed answers: shouldShow, bindView and show all return false and
 * getLayoutResId returns 0. The parameters go unused and show skips the superclass implementation.
 */
package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoAdInterstitialAdapter extends AnimatedBanner {

    @Override
    protected boolean shouldShow() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected boolean bindView(Activity parentActivity, View bannerRoot) {
        return false;
    }

    @Override
    public boolean show(Activity parentActivity, ViewGroup adLayout, int animationIn) {
        return false;
    }
}
