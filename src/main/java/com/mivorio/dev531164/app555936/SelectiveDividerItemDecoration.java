/*
 * Adds spacing and a drawable divider between RecyclerView items, and each view holder decides
 * through Selectable whether it gets a divider. getItemOffsets reserves room before and after
 * items, and onDraw paints the divider into the gap reserved just before each chosen item. Both
 * methods use shouldDivide, so the reserved gap and the drawing agree. The divider comes from the
 * theme's android:listDivider and the spacing from the material_padding dimension, both read once
 * in the constructor. Position 0 never gets divider room.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface Selectable {
        /**
         * Determines whether this ItemView uses a divider from a ItemDecoration
         *
         * @return {@code true} if enabled; otherwise {@code false}.
         */
        boolean isDividerEnabled();
    }

    private int spacing;

    /**
     * Fallback for view holders that do not implement Selectable; it starts false, so such items
     * get no divider.
     */
    private boolean dividerForAllItems;

    private int basePadding;

    /**
     * When true, position 1 rather than 0 counts as the first item for leading spacing.
     */
    private boolean hasHeaderItem;

    private int orientation;

    private Drawable divider;

    /**
     * Constructs a DividerItemDecoration
     *
     * @param context     current context, it will be used to access resources
     * @param orientation divider orientation. Should be {@link android.widget.LinearLayout#HORIZONTAL} or
     *                    {@link android.widget.LinearLayout#VERTICAL}.
     * @param attrs attributes used to read the list divider.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider must resolve from the theme here, since getItemOffsets and onDraw read its
        // intrinsic size directly.
        int[] ATTRS = new int[]{android.R.attr.listDivider};
        TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        divider = ta.getDrawable(0);
        ta.recycle();

        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeaderItem = true;

        Resources res = context.getResources();
        basePadding = res.getDimensionPixelOffset(R.dimen.material_padding);
        spacing = basePadding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        return viewHolder instanceof Selectable ? ((Selectable) viewHolder).isDividerEnabled() : dividerForAllItems;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();
        int itemSpacing = 0;
        int startSpacing = 0;

        // With the header flag set, position 1 gets leading space, and the last position gets
        // trailing space. A list whose only non-header item is position 1 gets just the leading
        // space, because of the else.
        if (pos == (this.hasHeaderItem ? 1 : 0)) // space before first item
            startSpacing = this.spacing;
        else if (pos == count - 1) { // space after last item
            itemSpacing = this.spacing;
        }

        // Worked example for a vertical list, if basePadding were 16 px and the divider 2 px tall.
        // Position 1 gets top 16+16+2 = 34. A middle item gets 0+16+2 = 18. The last item gets top
        // 18 and bottom 16. Items without a divider skip both basePadding and the divider height.
        if (pos > 0 && shouldDivide(view, parent)) {
            // add space for divider
            startSpacing += basePadding;

            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, startSpacing + divider.getIntrinsicHeight(), 0, itemSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(startSpacing + divider.getIntrinsicWidth(), 0, itemSpacing, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, startSpacing, 0, itemSpacing);
            } else {
                outRect.set(startSpacing, 0, itemSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // DO NOT draw the first item
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // The index counts attached children, so the skipped child is the first one currently
            // laid out, which after scrolling need not be adapter position 0.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adding 0.5 before truncating rounds a non-negative translation to the
                    // nearest pixel (2.6 becomes 3), so the divider follows items while they
                    // animate. It sits in the space getItemOffsets leaves right above the item.
                    final int top = (int) (child.getTranslationY() + 0.5f)
                            + child.getTop() - params.topMargin - intrinsicHeight;
                    // dividerBottom equals the child's top margin edge, so the divider fills the
                    // lowest part of the top offset, directly against the item, with the spacing
                    // above it.
                    int dividerBottom = top + intrinsicHeight;
                    divider.setBounds(left, top, right, dividerBottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Uses the same rounding as the vertical case, along X. The divider ends at
                    // the child's left margin edge, inside the start offset that getItemOffsets
                    // reserved.
                    final int left = (int) (child.getTranslationX() + 0.5f)
                            + child.getLeft() - params.leftMargin - intrinsicWidth;
                    int dividerRight = left + intrinsicWidth;
                    divider.setBounds(left, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
