/*
 * Reads colours and resource ids from Android themes and builds a derived theme. The getters take
 * either a Theme from resolveTheme or a context, and getDisabledColor fades a colour by the
 * theme's disabled alpha.
 */
package com.prisaria.app;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    static int getAttrColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource id the context's theme gives the attribute, or 0 when it gives none. */
    static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style themeRes applied over it. */
    static Resources.Theme resolveTheme(Context context, int themeRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps applyStyle from changing the context's own
        // theme; force true lets themeRes override its values.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Black when the theme has no colorPrimary; recycle releases the array for reuse.
        final int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    static int getDisabledColor(Resources.Theme theme, int color) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Keeps the RGB bits and scales the alpha: 0xFF336699 with alpha 0.5 gives
        // round(127.5)=128, so 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
