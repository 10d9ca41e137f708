/*
 * Launches the screen with its services in place, lays out its list and checks that the three
 * shipped tracks are listed in order and that the controls show no track with a zero total time.
 */
package com.prisaria.app;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchingListsTheShippedTracksInOrder() {
        final Audio551936 screen = AppHost.launch(null).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED specs of size 0; the layout then gives the list its
        // rows, so getChildAt finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getChildCount());
        final String[] titles = {"Morning", "Noon", "Evening"};
        for (int row = 0; row < titles.length; ++row) {
            assertEquals(titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }
}
