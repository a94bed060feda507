package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the current theme and of the toolbar style it names. */
final class ThemeUtils
{
    /** The colour a colour attribute of the theme resolves to, 0 if none. */
    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The resource a reference attribute of the theme names, 0 if unset. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int styleRes)
    {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the themed context. */
    static int getTextColor(Context themed)
    {
        return textColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the themed context, or the fallback when it has none. */
    static int getInactiveColor(Context themed, int fallback)
    {
        return textColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Context themed, int attr, int fallback)
    {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try
        {
            ColorStateList colors = array.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        }
        finally
        {
            array.recycle();
        }
    }
}
