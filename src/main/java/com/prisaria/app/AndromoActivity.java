/*
 * Base activity for the app's screens. onCreate has the subclass set its layout, then either hides
 * the action bar or shows the up arrow, and only when isParentReachable() is true. onPostCreate
 * reports that no toolbar swatch exists and schedules onDelayedAdLoad one second later on a
 * Handler. onDestroy cancels that callback, so it never reaches a destroyed screen. Pressing up
 * finishes this screen and does not start a parent. Subclasses supply the abstract hooks and may
 * override the two empty callbacks.
 */
package com.prisaria.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the action bar, offers up navigation to
 * a parent screen, and tells the screen when its toolbar colours are known and when to load ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay before onDelayedAdLoad runs; 1000 ms is one second after onPostCreate.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on the main thread, so the delayed ad load is posted to and runs
     * on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks in onDestroy removes exactly the object that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the screens that up navigation may lead to. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        // A screen without an action bar skips both the up arrow and hiding.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // onOptionsItemSelected checks the same isParentReachable() condition, so the
                // arrow and its handling stay in step.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the toolbar shows no image, so there is no swatch to take colours from
        onToolbarSwatchReady(-1, -1);
        // If the screen is destroyed within the delay, onDestroy removes this callback before it
        // can run.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the title on the action bar (when there is one) and on the activity itself, so both
     * show the same string.
     */
    protected void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        setTitle(titleRes);
    }

    /** Finishes the options menu a screen has inflated into menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasDefaultItems) {
        // Returns the platform's answer, which decides whether the options menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, going back to whatever is below it in the back stack; with
        // no reachable parent the home item falls through to the default handling.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the toolbar's colours are known; -1 stands for a swatch that isn't there. */
    protected void onToolbarSwatchReady(int vibrantSwatch, int dominantSwatch) {
    }

    /** Called a moment after the screen is shown, when an ad may load without slowing it down. */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether a screen has a parent to go up to: one of the screens its
     * getParentClassNamesArray() names, other than itself, exists in the app.
     */
    public static class UpNavigationHelper {

        /**
         * Returns true on the first listed class name that is neither this activity's own class
         * nor missing from the app; a non-AndromoActivity or an empty array gives false.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!className.equals(activity.getClass().getName()) && classExists(className)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Class.forName loads and initialises the class; a missing class gives false instead of an
         * exception.
         */
        private static boolean classExists(String className) {
            try {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
