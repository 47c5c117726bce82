package com.privinor.popularsong2017;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute points at, or 0 when it doesn't resolve.
     */
    static int getColorFromAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });

        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute points at, or 0 when it doesn't resolve.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });

        try {
            return values.hasValue(0) ? values.getColor(0, fallback) : fallback;
        } finally {
            values.recycle();
        }
    }
}
