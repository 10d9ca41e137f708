/*
 * Ad hooks for the screens; both static methods have empty bodies, so nothing is placed in the
 * layout and nothing restarts.
 */
package com.prisaria.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ad.
 */
final class AdManager {
    /**
     * Private constructor: the class is only used through its static methods.
     */
    private AdManager() {
    }

    /** Would place a banner in the layout; the stand-in leaves the layout empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would restart the ad network's session; the stand-in has none. */
    static void restart() {
    }
}
