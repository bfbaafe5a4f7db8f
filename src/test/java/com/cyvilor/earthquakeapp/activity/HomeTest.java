/*
 * Drives Home on three quakes, A, B and C, which are 10, 20 and 30 minutes old, so the main list
 * reads A, B, C with the newest first. The feed runs only during launch; later steps work on what
 * launch stored. One test pins and unpins from the main list, the starred list and the Details
 * FAB, checking that both lists and the stored flag stay in step. The others read the drawer
 * footer's count and filter labels.
 */
package com.cyvilor.earthquakeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.fragment.QuakesListTest;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import io.realm.Realm;
import usgs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Home home;

    Home launch() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), QuakesListTest.HEAD
                + "a,10,5.0,1,1,5,A\nb,20,3.0,1,1,5,B\nc,30,2.0,1,1,5,C\n", QuakesListTest.CITY);
        try {
            // Assigns the field as well as returning it, so rows, row and footer all read the same
            // Home.
            return home = Host.launch().get();
        } finally {
            feed.stop();
        }
    }

    /**
     * Rows as QuakesListTest.rows renders them; in the expectations a trailing * marks a pinned
     * quake.
     */
    List<String> rows(int id) {
        return QuakesListTest.rows(home.findViewById(id));
    }

    View row(int id, int i) {
        return QuakesListTest.row(home.findViewById(id), i);
    }

    boolean pinned(String id) {
        // findFirst returns null for an id that is not stored, so an unknown id fails with a
        // NullPointerException rather than returning false.
        return Realm.getDefaultInstance().where(RealmQuakeObject.class).equalTo("id", id).findFirst().getPinned();
    }

    @Test
    public void pinStarAndDetailsFabKeepTabsInStep() throws Exception {
        launch();
        // Row 1 is B; its star writes pinned to the store, and both lists are expected to update
        // without a relaunch.
        row(R.id.quakes_recycler_view, 1).findViewById(R.id.quake_card_star).performClick();
        assertEquals(true, pinned("b"));
        assertEquals(List.of("B*"), rows(R.id.quakes_starred_recycler_view));
        assertEquals(List.of("A", "B*", "C"), rows(R.id.quakes_recycler_view));
        // Row 0 of the starred list is B, the only pinned quake, so this unpins it from the other
        // list.
        row(R.id.quakes_starred_recycler_view, 0).findViewById(R.id.quake_card_star).performClick();
        assertEquals(false, pinned("b"));
        assertEquals(List.of(), rows(R.id.quakes_starred_recycler_view));
        assertEquals(List.of("A", "B", "C"), rows(R.id.quakes_recycler_view));

        // Details opened from card C, pinned there with the FAB, result delivered back to Home.
        row(R.id.quakes_recycler_view, 2).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
        QuakeDetails details = Robolectric.buildActivity(QuakeDetails.class, sent.intent).setup().get();
        details.findViewById(R.id.quake_details_fab_pin).performClick();
        details.finish();
        // Hands Home the result code and intent that Details set, as if the system had returned
        // them. The idle afterwards lets Home's refresh run before the lists are read.
        shadowOf(home).receiveResult(sent.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        Host.idle();
        assertEquals(true, pinned("c"));
        assertEquals(List.of("C*"), rows(R.id.quakes_starred_recycler_view));
        assertEquals(List.of("A", "B", "C*"), rows(R.id.quakes_recycler_view));
    }

    String footer() {
        // Joins the four footer texts, each followed by ';'. A split(";") then gives count,
        // magnitude, time and distance at indexes 0 to 3.
        String out = "";
        for (int id : new int[]{R.id.nav_info_quakes_count, R.id.nav_info_mag_filter,
                R.id.nav_info_time_filter, R.id.nav_info_distance_filter}) {
            out += ((TextView) home.findViewById(id)).getText() + ";";
        }
        return out;
    }

    @Test
    public void drawerFooterShowsCountAndFilters() throws Exception {
        launch();
        ((DrawerLayout) home.findViewById(R.id.main_drawer_layout)).openDrawer(Gravity.START, false);
        // With no filters stored, the magnitude range reads 0 - 9, the time reads Past Day and the
        // distance reads All.
        assertEquals("Showing 3 earthquakes;0 - 9;Past Day;All;", footer());
    }

    @Test
    public void footerDistanceAndTimeLabels() throws Exception {
        launch();
        // Each case holds the stored distance, unit and time, then the expected distance and time
        // labels. 160934 in mi and 100000 in km both read 100, 12874752 in mi reads 8000, and the
        // last case expects All and NA.
        String[][] cases = {{"160934", "mi", "3600000", "W/I 100 mi.;Past Hour"},
                {"100000", "km", "604800000", "W/I 100 km.;Past Week"},
                {"12874752", "mi", "31449600000", "W/I 8000 mi.;Past Year"},
                {"123", "km", "5", "All;NA"}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(home).edit().putString("PREF_KEY_DISTANCE", c[0])
                    .putString("PREF_KEY_DISTANCE_UNIT", c[1]).putString("PREF_KEY_TIME", c[2]).commit();
            // Reading the footer right after this call relies on onDrawerOpened refreshing the
            // labels from the preferences just committed.
            home.onDrawerOpened(null);
            String[] f = footer().split(";");
            // Index 3 is distance and index 2 is time, joined in that order to match the expected
            // label.
            assertEquals(c[3], f[3] + ";" + f[2]);
        }
    }
}
