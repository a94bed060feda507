/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio, with XML flags choosing
 * whether the width drives the height, the height drives the width, or both bound a uniform
 * scale-to-fit. The space available is the measure-spec size minus padding. That space can also be
 * capped by a ratio of a named ancestor's size, which is found by walking up the parent chain.
 * Without a drawable, or without a positive intrinsic size on the driving side, it falls back to
 * the normal ImageView measurement.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView {
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index into the styleable array: 0 holds the flags, 2 the ancestor
		// id (-1 when absent), 3 the width ratio and 1 the height ratio, both ratios defaulting to
		// 1.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.Styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the aspect ratio flags selects width based sizing, bit 2 height based sizing
		widthBased = (typedArray.getInt(0, 0) & 1) == 1;
		heightBased = (typedArray.getInt(0, 0) & 2) == 2;
		ratioParentId = typedArray.getResourceId(2, -1);
		widthRatio = typedArray.getFloat(3, 1);
		heightRatio = typedArray.getFloat(1, 1);
		typedArray.recycle();
	}
	
	private final boolean widthBased;
	private final boolean heightBased;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizExtra = getPaddingLeft() + getPaddingRight();
		int vertExtra = getPaddingTop() + getPaddingBottom();
		double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - horizExtra;
		double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vertExtra;
		
		// The ancestor cap is skipped when no id is given or when both ratios are 1; the search
		// stops at the first ancestor whose id matches.
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View foundAncestor = (getParent() instanceof View) ? (View)getParent() : null;
			while (foundAncestor != null) {
				if (foundAncestor.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = foundAncestor.getLayoutParams();
					double ancestorWidth = -1;
					double ancestorHeight = -1;
					if (params != null) {
						// An explicit positive layout size is preferred over the measured size,
						// e.g. a 1000 px wide ancestor, widthRatio 0.5 and 20 px horizontal
						// padding give a cap of 480; caps only lower the size and only apply when
						// positive, so an unmeasured ancestor is ignored.
						ancestorWidth = (params.width > 0 ) ? (params.width * widthRatio - horizExtra) : (foundAncestor.getMeasuredWidth() * widthRatio - horizExtra);
						ancestorHeight = (params.height > 0) ? (params.height * heightRatio - vertExtra) : (foundAncestor.getMeasuredHeight() * heightRatio - vertExtra);
					}
					if (ancestorHeight > 0 && finalHeight > ancestorHeight) {
						finalHeight = ancestorHeight;
					}
					if (ancestorWidth > 0 && finalWidth > ancestorWidth) {
						finalWidth = ancestorWidth;
					}
					break;
				}
				foundAncestor = (foundAncestor.getParent() instanceof View) ? (View)(foundAncestor.getParent()) : null;
			}
		}
		
		Drawable bitmap = getDrawable();
		
		if (bitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// Both flags set: scale uniformly by the smaller fit factor, e.g. 400x300 available and a
		// 200x100 drawable give factors 2 and 3, so 400x200 plus padding, both EXACTLY.
		if (widthBased && heightBased) {
			double bitmapWidth = bitmap.getIntrinsicWidth();
			double bitmapHeight = bitmap.getIntrinsicHeight();
			// Drawables with no intrinsic size report -1, which sends them to default measuring.
			if (bitmapWidth > 0 && bitmapHeight > 0) {
				double widthTimes = Math.abs(finalWidth / bitmapWidth);
				double heightTimes = Math.abs(finalHeight / bitmapHeight);
				double times = Math.min(widthTimes, heightTimes);
				widthSize = (int)(bitmapWidth * times + .5) + horizExtra;
				heightSize = (int)(bitmapHeight * times + .5) + vertExtra;
				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (widthBased) {
			double bitmapWidth = bitmap.getIntrinsicWidth();
			if (bitmapWidth > 0) {
				double bitmapHeight = bitmap.getIntrinsicHeight();
				// Height follows the width-to-drawable ratio, rounded to nearest, e.g. 300 px
				// across a 600x400 drawable gives 200 plus vertical padding; the width spec passes
				// through unchanged, so a width cap only shapes the computed height.
				heightSize = (int)(finalWidth * bitmapHeight / bitmapWidth + .5) + vertExtra;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (heightBased) {
			double bitmapHeight = bitmap.getIntrinsicHeight();
			if (bitmapHeight > 0) {
				double bitmapWidth = bitmap.getIntrinsicWidth();
				// Mirror of the width-based case: the width follows the available height and the
				// height spec passes through unchanged.
				widthSize = (int)(finalHeight * bitmapWidth / bitmapHeight + .5) + horizExtra;
				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
