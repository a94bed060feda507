/*
 * Inflates a layout into a given container when the subclass allows it, binds it, and for top or
 * bottom placements can schedule a slide-out animation. Subclasses supply the layout, the show
 * decision and the binding. The activity hooks do nothing unless overridden. The slide-out branch
 * builds a Handler on the calling thread, so that thread needs a Looper.
 */
package com.mivorio.dev531164.app555936;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {
    boolean isShowing = false;

    private boolean isDismissed = false;

    cancelled animationCallback;

    protected void onActivityDetached(Activity activity) {

    }

    protected void onActivityAttached(Activity activity) {

    }

    protected void onActivityPaused(Activity activity) {

    }

    protected abstract boolean shouldShow();

    protected abstract int getLayoutResId();

    protected abstract boolean bindView(final Activity activity, View view);

    /**
     * Returns true exactly when a view was inflated and added. bindView's result is not checked,
     * so the view is added even if binding returns false.
     */
    public boolean show(Activity activity, ViewGroup viewToAddTo, int placement) {
        if (activity == null || viewToAddTo == null) {
            return false;
        }

        View namedView = null;
        LayoutInflater inflater = activity.getLayoutInflater();
        int layoutId = getLayoutResId();

        if (shouldShow() && inflater != null) {
            namedView = inflater.inflate(layoutId, null);

            if (namedView != null) {
                this.bindView(activity, namedView);
            }
        }

        if (namedView != null) {
            viewToAddTo.addView(namedView);

            // slide the view out of sight after a delay
            if (placement == AdConfig.AdPlacement.BOTTOM) {
                if (AdConfig.Animations.isEnabled(activity)) {
                    Handler handler = new Handler();
                    // Every coordinate uses type 1 (Animation.RELATIVE_TO_SELF). Y goes from 0 to
                    // 1.0 of the view's own height, so a 100 px banner moves 100 px down; the TOP
                    // branch uses -1.0 to move it up instead.
                    TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
                    animation.setDuration(500L);
                    animation.setInterpolator(new AccelerateInterpolator(1.0F));
                    animation.setAnimationListener(new ViewAnimationListener(namedView));
                    // The slide starts 20 s after the view is added and lasts 500 ms,
                    // accelerating; the listener built on the same view receives its events.
                    handler.postDelayed(new AnimateViewTask(namedView, animation), 20000L);
                    return true;
                }
            } else if (placement == AdConfig.AdPlacement.TOP) {
                if (AdConfig.Animations.isEnabled(activity)) {
                    Handler handler = new Handler();
                    TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
                    animation.setDuration(500L);
                    animation.setInterpolator(new AccelerateInterpolator(1.0F));
                    animation.setAnimationListener(new ViewAnimationListener(namedView));
                    handler.postDelayed(new AnimateViewTask(namedView, animation), 20000L);
                }
            }

            return true;
        }

        return false;
    }
}
