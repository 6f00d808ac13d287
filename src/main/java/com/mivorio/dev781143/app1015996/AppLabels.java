/*
 * Turns the label in the application info into text: by its resource id, or through the package
 * manager when the manifest gives plain text.
 */
package com.mivorio.dev781143.app1015996;

import android.content.Context;

/**
 * The app's label, as the manifest gives it.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** The string resource of the app label, 0 when the manifest gives it as plain text. */
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label for a resource id from getResId. */
    public static String getLabel(Context context, int resId) {
        // A nonzero id is read with getString; 0 falls back to the package manager's label, which
        // also covers a plain-text label.
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
