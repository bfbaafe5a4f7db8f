/*
 * Opens the map screen from Home's drawer and checks the markers it draws. One test covers the
 * filter and the marker colours on a single page. The other pages through 25 quakes, ten markers
 * at a time, using the arrows. The feed is stopped once the map is built, so everything checked
 * comes from what launch stored.
 */
package com.cyvilor.earthquakeapp.activity;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import usgs.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuakesMapTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // Opens the map from Home's drawer on these quakes; its markers task runs in place.
    QuakesMap open(String quakes) throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), "h\n" + quakes, "h\n");
        try {
            Home home = Host.launch().get();
            NavigationView nav = home.findViewById(R.id.main_navigation_view);
            home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_item_map));
            // Set before the activity is built, since the markers task starts during setup and
            // would otherwise wait on the background executor.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            QuakesMap m = Robolectric.buildActivity(QuakesMap.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            Host.idle();
            return m;
        } finally {
            feed.stop();
        }
    }

    static String text(QuakesMap m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    @Test
    public void markersOfTheFilteredQuakes() throws Exception {
        // Minutes 1 to 6 order the quakes newest first. x is expected to be dropped by the
        // magnitude filter, leaving g, b, p, y and r at latitudes 1 to 5 with magnitudes 1.0 to
        // 5.0.
        QuakesMap m = open("x,1,9.5,9,9,10,Too big\ng,2,1.0,1,1,10,G\nb,3,2.0,2,2,10,B\n"
                + "p,4,3.0,3,3,10,P\ny,5,4.0,4,4,10,Y\nr,6,5.0,5,5,10,R\n");
        List<Marker> markers = m.map.getMarkers();
        assertEquals(5, markers.size());
        // Expected hues for magnitudes 1.0, 2.0, 3.0 and 4.0; marker i sits at latitude i + 1,
        // which confirms the newest-first order.
        float[] hues = {120, 210, 270, 60};
        for (int i = 0; i < 4; i++) {
            assertEquals(hues[i], markers.get(i).getIcon().getHue(), 0);
            assertEquals(i + 1, markers.get(i).getPosition().latitude, 0);
        }
        // The magnitude 5.0 marker is expected to carry no custom icon.
        assertNull(markers.get(4).getIcon());
        assertEquals("From: 0\tTo: 5", text(m, R.id.quakes_map_from_to_quakes));
        assertEquals("Total: 5", text(m, R.id.quakes_map_total_quakes));
        // Five quakes fit on one page, so neither arrow is shown.
        assertEquals(View.GONE, m.findViewById(R.id.quakes_map_arrow_left).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.quakes_map_arrow_right).getVisibility());
    }

    // The page shown: its label, and its markers, the newest quake P0 first.
    static void page(QuakesMap m, int from, int to) {
        assertEquals("From: " + from + "\tTo: " + to, text(m, R.id.quakes_map_from_to_quakes));
        List<Marker> markers = m.map.getMarkers();
        // A page holds to - from markers. Its first marker is the quake whose place ends in from,
        // because quake i is i + 1 minutes old.
        assertEquals(to - from, markers.size());
        assertEquals("M 1.0 - P" + from, markers.get(0).getTitle());
    }

    @Test
    public void pagingByTheMarkersLimit() throws Exception {
        StringBuilder quakes = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            // Quake i is i + 1 minutes old with place Pi, so P0 is the newest and the list order
            // matches the indexes.
            quakes.append("q").append(i).append(',').append(i + 1).append(",1.0,1,1,10,P").append(i).append('\n');
        }
        QuakesMap m = open(quakes.toString());
        View left = m.findViewById(R.id.quakes_map_arrow_left), right = m.findViewById(R.id.quakes_map_arrow_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Total: 25", text(m, R.id.quakes_map_total_quakes));
        page(m, 0, 10);
        right.performClick();
        page(m, 10, 20);
        right.performClick();
        // The second right step is clamped to the end: it shows the last ten, 15 to 25, rather
        // than 20 to 25.
        page(m, 15, 25);
        left.performClick();
        // Left moves back ten from 15, to 5 to 15; the next left reaches the start again.
        page(m, 5, 15);
        left.performClick();
        page(m, 0, 10);
    }
}
