/*
 * Static helpers that read theme attributes and build themed contexts.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme refers to (such as a theme overlay), or 0 if unset. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId names the final resource. It is 0 when
        // the value is not a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through the given theme. */
    public static Context themedContext(Context context, int themeId) {
        // Creates a new wrapper on each call.
        return new ContextThemeWrapper(context, themeId);
    }

    /** Colour of text and icons drawn on the toolbar: the primary text colour of the (toolbar) theme. */
    public static int toolbarColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour with the theme's disabled alpha applied, for controls that are switched off. */
    public static int tint(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Uses 0.5 when the theme does not define disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        // TypedArrays are pooled and must be recycled after use.
        a.recycle();
        // Only the alpha channel is scaled: an opaque colour (alpha 255) with alpha 0.5 gets
        // round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** A colour attribute of the theme (a colour state list gives its default colour); 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A colour state list yields its default colour here. A missing attribute gives 0, which
        // is transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
