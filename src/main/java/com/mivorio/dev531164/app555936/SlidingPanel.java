/*
 * A LinearLayout that can fade itself out and then become GONE, and that keeps its visibility
 * through state saving. hide starts the shared fade animation with the styled duration, and the
 * listener sets GONE when it ends. While the fade runs, the hidden flag stands in for the final
 * state, so onSaveInstanceState stores GONE. onRestoreInstanceState applies the stored visibility
 * through SavedState, which parcels it after the superclass state.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private boolean hidden;

    /**
     * The fade length in ms is 300 unless the first attribute of the SlidingPanel styleable
     * overrides it.
     */
    private int animationDuration;

    private Animation fadeAnimation;

    Animation.AnimationListener animationListener;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        hidden = false;
        fadeAnimation = null;

        animationListener = new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                // The flag is cleared after GONE is set, so visibility now carries the state. hide
                // stays a no-op until the panel is made VISIBLE again.
                hidden = false;
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        };

        // Default duration
        animationDuration = 300;

        // Read styled attribute parameters
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Attrs.SlidingPanel, 0, 0);
        animationDuration = a.getInt(0, animationDuration);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out with the styled duration; it hides itself (GONE) when the fade ends.
     */
    public void hide() {
        // INVISIBLE and GONE panels are left alone, as is one that is already fading.
        if (hidden || getVisibility() != View.VISIBLE) {
            return;
        }
        // hidden marks the running fade, so a state saved meanwhile already records GONE
        hidden = true;
        // The one Animation object is reused, so duration and listener are set again on every
        // call.
        fadeAnimation.setDuration(animationDuration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = hidden ? View.GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not made by this class goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setVisibility(saved.visibility);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Must read in the same order writeToParcel writes: superclass state first, then the
            // visibility int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(this.visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
