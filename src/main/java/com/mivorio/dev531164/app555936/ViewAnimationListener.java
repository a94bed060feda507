/*
 * Hides a view for good once an animation on it ends: the view is set GONE, and the start and
 * repeat callbacks do nothing, so it stays shown while it moves.
 */
package com.mivorio.dev531164.app555936;

import android.view.View;
import android.view.animation.Animation;

/** Hides the view once its slide-out animation ends. */
final class ViewAnimationListener implements Animation.AnimationListener
{
    private final View view;

    ViewAnimationListener(View view)
    {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
