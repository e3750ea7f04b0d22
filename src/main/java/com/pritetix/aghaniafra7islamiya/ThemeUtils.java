/*
 * Static helpers that look attributes up in a context's current theme. Where the theme has no
 * value, they return 0.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from a context's theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute points at, or 0 when the theme doesn't set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are left unresolved, so for a reference attribute, data is the id it names.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour faded by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half opacity when the theme has no disabledAlpha.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only alpha changes: an opaque 255 at 0.5 gives 127, because the cast drops the fraction.
        return Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A literal colour is returned as it is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // Otherwise the attribute names a colour resource, and the default colour of its state
        // list is used.
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
