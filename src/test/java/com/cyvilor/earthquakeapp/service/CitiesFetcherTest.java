/*
 * Robolectric test for the nearby-cities section of QuakeDetails, whose fetch runs as a started
 * service. open taps a quake card in Home, builds QuakeDetails from the intent Home started for a
 * result, and runs the started services; text reads a view on that screen. The test covers a quake
 * with no nearby city, a failed fetch shown in a snackbar, and a retry from that snackbar once the
 * feed is back.
 */
package com.cyvilor.earthquakeapp.service;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.activity.QuakeDetails;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import usgs.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CitiesFetcherTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The far quake is 5 minutes old, so it is row 0; the near one, at 20 minutes, is row 1, a
     * fraction of a degree from both cities.
     */
    static final String QUAKES = "h\nfar,5,3.0,0.0,-150.0,10,Mid Pacific\nnear,20,3.0,35.0,139.0,10,Near Town\n";
    static final String CITIES = "h\nTown,35.1,139.0\nVillage,35.2,139.0\n";

    // Opens the details of Home's card at the given row and runs the services it starts.
    static ActivityController<QuakeDetails> open(Home home, int row) throws Exception {
        ((RecyclerView) home.findViewById(R.id.quakes_recycler_view)).getChildAt(row).performClick();
        // Home starts the details screen for a result, so the intent is read from that record.
        ActivityController<QuakeDetails> c = Robolectric.buildActivity(QuakeDetails.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        Host.runStartedServices();
        return c;
    }

    static String text(ActivityController<QuakeDetails> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    @Test
    public void noneFailureAndRetry() throws Exception {
        Path data = dir.getRoot().toPath();
        FeedServer feed = Host.feed(data, QUAKES, CITIES);
        Home home;
        try {
            home = Host.launch().get();
            // Far from every city: the details have no nearby-cities product.
            ActivityController<QuakeDetails> far = open(home, 0);
            assertEquals("None", text(far, R.id.quake_details_cities_text));
            far.pause();
        } finally {
            feed.stop();
        }
        // Opened after the feed is stopped, so its cities fetch fails.
        ActivityController<QuakeDetails> near = open(home, 1);
        assertEquals("Couldn't fetch nearby cities.", text(near, R.id.snackbar_text));
        feed = Host.feed(data, QUAKES, CITIES);
        try {
            // The snackbar action starts the fetch again, now with the feed running.
            near.get().findViewById(R.id.snackbar_action).performClick();
            Host.runStartedServices();
            // Both cities are listed, each line ending in a newline.
            assertEquals("Town\nVillage\n", text(near, R.id.quake_details_cities_text));
        } finally {
            feed.stop();
        }
    }
}
