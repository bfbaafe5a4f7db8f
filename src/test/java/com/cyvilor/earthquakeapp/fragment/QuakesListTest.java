/*
 * Robolectric tests for the QuakesList fragment on Home: the order and styling of the quake cards,
 * pull-to-refresh, and filtering by the magnitude, time and distance preferences. A test starts a
 * feed, launches Home, changes preferences through pref and reads the visible rows with rows.
 * rows, row and text are static, and the pinned-list test in the same package uses them through a
 * static import.
 */
package com.cyvilor.earthquakeapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Home;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import usgs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class QuakesListTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Header lines: the quake rows are id, minutes before now, magnitude, latitude, longitude,
     * depth and place, and the city rows are name, latitude and longitude.
     */
    public static final String HEAD = "id,min,mag,lat,lon,depth,place\n", CITY = "name,lat,lon\n";
    Home home;

    /** Lays a list out and reads its bound rows: the place, and "*" when the star is blue. */
    public static List<String> rows(RecyclerView rv) {
        // An exact 1000 by 9000 pixel pass lays the list out so the rows of these short lists get
        // view holders; without it findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 9000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = rv.findViewHolderForAdapterPosition(i).itemView;
            ImageView star = r.findViewById(R.id.quake_card_star);
            out.add(text(r, R.id.quake_card_place_text)
                    + (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_blue_18px ? "*" : ""));
        }
        return out;
    }

    public static View row(RecyclerView rv, int i) {
        // Lays the list out first so that position i has a bound holder.
        rows(rv);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    List<String> shown() {
        return rows(home.findViewById(R.id.quakes_recycler_view));
    }

    void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString(key, value).apply();
        // Runs the main looper so the list has reacted to the change before the next read.
        Host.idle();
    }

    @Test
    public void listRefreshAndReload() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), HEAD + "b,30,2.0,1,1,10,Bravo\na,10,5.0,2,2,10,Alpha\n", CITY);
        try {
            home = Host.launch().get();
            // Alpha is 10 minutes old and Bravo 30, so the newest card comes first.
            assertEquals(List.of("Alpha", "Bravo"), shown());
            // Row 0 is M5.0 and is expected red; row 1 is M2.0 and is expected blue.
            int[] colors = {R.color.red, R.color.blue};
            for (int i = 0; i < 2; i++) {
                View r = row(home.findViewById(R.id.quakes_recycler_view), i);
                // The feed stand-in stamps times by the real clock, a moment after the device's.
                assertTrue(text(r, R.id.quake_card_time_text).matches(i == 0 ? "(9|10) minutes ago" : "(29|30) minutes ago"));
                assertEquals(i == 0 ? "5.0" : "2.0", text(r, R.id.quake_card_mag_text));
                assertEquals(ContextCompat.getColor(home, colors[i]),
                        ((ColorDrawable) r.findViewById(R.id.quake_card_mag_text).getBackground()).getColor());
            }

            feed.stop();
            feed = Host.feed(dir.getRoot().toPath(), HEAD + "c,5,3.0,3,3,10,Charlie\n", CITY);
            ((QuakesList) home.getSupportFragmentManager().getFragments().get(0)).onRefresh();
            Host.runStartedServices();
            // Alpha and Bravo stay after the refresh, so rows already stored are kept alongside
            // the new one.
            assertEquals(List.of("Charlie", "Alpha", "Bravo"), shown());
            assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.main_swipe_refresh)).isRefreshing());

            pref("PREF_KEY_MAGNITUDE_MIN", "3");
            // Bravo at M2.0 falls below the new minimum of 3.
            assertEquals(List.of("Charlie", "Alpha"), shown());
            pref("PREF_KEY_DISTANCE", "100000");
            // No location is held in this test, so the distance filter only brings up the help
            // toast.
            assertEquals(home.getString(R.string.help_text_location_not_found), ShadowToast.getTextOfLatestToast());
        } finally {
            feed.stop();
        }
    }

    @Test
    public void magnitudeTimeDistanceFilterAndEmptyText() throws Exception {
        // Near the user: a (10 min, M3) and c (120 min, M4); far and newest: b (5 min, M5).
        FeedServer feed = Host.feed(dir.getRoot().toPath(), HEAD + "a,10,3.0,37.8,-122.4,5,A\n"
                + "b,5,5.0,35.7,139.7,5,B\nc,120,4.0,37.9,-122.3,5,C\n", CITY);
        try {
            // The held location is near A and C and far from B.
            Host.holdLocation(37.77, -122.42);
            home = Host.launch().get();
            assertEquals(List.of("B", "A", "C"), shown());
            pref("PREF_KEY_MAGNITUDE_MIN", "4");
            pref("PREF_KEY_MAGNITUDE_MAX", "4");
            // A minimum and maximum of 4 leave only C at M4.0.
            assertEquals(List.of("C"), shown());
            pref("PREF_KEY_MAGNITUDE_MIN", "0");
            pref("PREF_KEY_MAGNITUDE_MAX", "9");
            pref("PREF_KEY_TIME", "3600000");
            // 3600000 ms is one hour, which drops C at 120 minutes.
            assertEquals(List.of("B", "A"), shown());
            pref("PREF_KEY_DISTANCE", "100000");
            // B lies far from the held location.
            assertEquals(List.of("A"), shown());

            View empty = home.findViewById(R.id.no_quakes_text_view), list = home.findViewById(R.id.quakes_recycler_view);
            pref("PREF_KEY_MAGNITUDE_MIN", "5");
            // A minimum of 5 leaves only B, which the distance filter drops, so the empty text
            // shows and the list hides.
            assertEquals(List.of(View.VISIBLE, View.GONE), List.of(empty.getVisibility(), list.getVisibility()));
            pref("PREF_KEY_MAGNITUDE_MIN", "0");
            // Lowering the minimum swaps the two views back.
            assertEquals(List.of(View.GONE, View.VISIBLE), List.of(empty.getVisibility(), list.getVisibility()));
            assertEquals(List.of("A"), shown());
        } finally {
            feed.stop();
        }
    }
}
