/*
 * A TextView that always claims focus and ignores focus losses, so marquee-style scrolling keeps
 * running while another view holds real focus.
 */
package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Always reports focus so the text keeps scrolling.
    public boolean isFocused() {
        return true;
    }

    /**
     * Only focus gains reach TextView; a loss is dropped, so the widget's own focus handling never
     * sees it.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * A window losing focus is likewise not passed on.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }
}
