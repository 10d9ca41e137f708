/*
 * Prints the action bar title, each created row's title and description, the now-playing title and
 * the current and total time, so the launched screen can be read from test output.
 */
package com.prisaria.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would and prints what the screen shows.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prisaria.app");
        // Unlike the other tests, the real launcher intent is passed to AppHost.
        final Audio551936 screen = AppHost.launch(launch).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Laying out at 1080×1920 makes the list create the rows the loop reads; only rows that
        // fit are printed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        for (int row = 0; row < list.getChildCount(); ++row) {
            System.out.println("Row " + (row + 1) + ": " + text(list.getChildAt(row).findViewById(R.id.row_title))
                    + " - " + text(list.getChildAt(row).findViewById(R.id.row_description)));
        }
        System.out.println("Now playing: " + text(screen.findViewById(R.id.track_title)));
        System.out.println("Time: " + text(screen.findViewById(R.id.time_current)) + " / " + text(screen.findViewById(R.id.time_total)));
    }

    /**
     * Takes Object so each findViewById result can be passed without its own cast; a view that is
     * not a TextView fails with ClassCastException.
     */
    private static CharSequence text(Object view) {
        return ((TextView) view).getText();
    }
}
