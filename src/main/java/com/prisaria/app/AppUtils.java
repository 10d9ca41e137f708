/*
 * Static lookups for the rest of the app: the name is read from the application's label resource,
 * and the theme index is fixed at 0.
 */
package com.prisaria.app;

import android.content.Context;

final class AppUtils {
    private AppUtils() {
    }

    /** The app's label; the theme index picks no other name, since the app has one. */
    static String getAppName(Context context, int themeIndex) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /** The index of the app's theme; the app has one theme. */
    static int getThemeIndex(Context context) {
        return 0;
    }
}
