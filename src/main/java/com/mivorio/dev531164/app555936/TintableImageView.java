/*
 * An ImageView tinted by a color state list read from its first styled attribute. The tint is
 * applied as a color filter for the view's current drawable state and reapplied whenever that
 * state changes.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    /**
     * SRC_IN keeps the image's alpha shape but replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        this.loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, Styleables.Attrs.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources so that a color selector
                // resource works; otherwise the attribute is read as a plain color state list.
                final int tintResourceId = a.getResourceId(0, 0);

                if (tintResourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResourceId);
                } else {
                    tintList = a.getColorStateList(0);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // missing tint resource: leave the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need reapplying, because a single color stays correct.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            // If no state matches, color 0 is used, which is fully transparent and under SRC_IN
            // makes the image disappear.
            int color = this.tintList.getColorForState(this.getDrawableState(), 0);
            setColorFilter(color, this.tintMode);
        }
    }
}
