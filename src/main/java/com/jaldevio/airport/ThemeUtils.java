/*
 * Reads values from themes and styles through the framework's attribute resolution. A failed theme
 * lookup falls back to 0, to themeId itself, or to a default colour.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the context's theme gives the attribute, or 0.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so a colour reached through another attribute still
        // ends up in data.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource id that the context's theme gives the attribute, or 0.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without following references, a reference gives its resourceId; a literal value with no
        // id gives its raw data instead.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId != 0 ? value.resourceId : value.data : 0;
    }

    /**
     * The style that themeId names, following a reference from the theme when it is an attribute.
     */
    static int resolveStyle(Context context, int themeId) {
        TypedValue value = new TypedValue();
        // A theme attribute returns the style it resolves to; any other id, such as one already
        // naming a style, comes back as is.
        if (context.getTheme().resolveAttribute(themeId, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return themeId;
    }

    /**
     * The style's primary text colour, white when it sets none.
     */
    static int readColor(int style) {
        return readColor(style, 0xFFFFFFFF);
    }

    static int readColor(int style, int defaultColor) {
        // Reads only the style's own value for textColorPrimary, through the shared application
        // context; the default applies when the style sets none.
        TypedArray a = AndromoApplication.context.getTheme().obtainStyledAttributes(style, new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Runs even if getColor throws, so the array is always recycled.
            a.recycle();
        }
    }
}
