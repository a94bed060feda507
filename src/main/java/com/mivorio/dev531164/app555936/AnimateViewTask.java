/*
 * Starts a given Animation on a view that is held only through a weak reference, so a pending task
 * does not keep the view alive. run does nothing once the view is collected, the animation is null
 * or the view is GONE.
 */
package com.mivorio.dev531164.app555936;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimateViewTask implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimateViewTask(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        View view = viewRef.get();
        Animation anim = animation;
        // An INVISIBLE view still gets the animation; only GONE is excluded.
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
