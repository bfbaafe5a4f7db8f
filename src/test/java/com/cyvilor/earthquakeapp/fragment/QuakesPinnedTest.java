/*
 * Robolectric tests for the pinned quakes list on Home, driven by tapping each card's star through
 * the shared helpers of QuakesListTest. Pins are read back from the starred recycler view, from a
 * fresh Home and from Realm, so they must outlive the activity. The feed is stopped once Home has
 * loaded, so pinning works from stored data only.
 */
package com.cyvilor.earthquakeapp.fragment;

import static com.cyvilor.earthquakeapp.fragment.QuakesListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.realm.Realm;
import usgs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class QuakesPinnedTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    static void star(RecyclerView rv, int i) {
        // Lays the list out first so the row's star view exists, then taps it.
        row(rv, i).findViewById(R.id.quake_card_star).performClick();
    }

    @Test
    public void pinnedListInsertsByTimeAndRemoves() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), HEAD
                + "a,10,3,1,1,5,A\nb,20,3,1,1,5,B\nc,30,3,1,1,5,C\nd,40,3,1,1,5,D\n", CITY);
        Home home;
        try {
            home = Host.launch().get();
        } finally {
            feed.stop();
        }
        RecyclerView list = home.findViewById(R.id.quakes_recycler_view);
        RecyclerView pins = home.findViewById(R.id.quakes_starred_recycler_view);
        View help = home.findViewById(R.id.quakes_starred_help_text);
        assertEquals(List.of(View.VISIBLE, View.GONE), List.of(help.getVisibility(), pins.getVisibility()));

        // Pins C, A, D, B out of order; the pinned list still shows them newest first, since A is
        // 10 minutes old and D 40.
        for (int i : new int[]{2, 0, 3, 1}) star(list, i);
        assertEquals(List.of("A*", "B*", "C*", "D*"), rows(pins));
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(help.getVisibility(), pins.getVisibility()));
        // A second Home reads the same pins, so they are kept outside the activity.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(List.of("A*", "B*", "C*", "D*"), rows(again.findViewById(R.id.quakes_starred_recycler_view)));

        // Unpins B from the pinned list itself.
        star(pins, 1);
        assertEquals(List.of("A*", "C*", "D*"), rows(pins));
        // Taps position 0 three times, since each removal shifts the rest up.
        for (int i = 0; i < 3; i++) star(pins, 0);
        assertEquals(List.of(), rows(pins));
        assertEquals(List.of(View.VISIBLE, View.GONE), List.of(help.getVisibility(), pins.getVisibility()));
    }

    // A turned screen makes Home anew and brings its fragments back from the saved state.
    @Test
    public void recreatedHomeStillPinsAndFollowsPreferences() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), HEAD + "a,10,3,1,1,5,A\nb,20,3,1,1,5,B\n", CITY);
        Home home;
        try {
            // recreate rebuilds Home as a configuration change does, before the test touches it.
            home = Host.launch().recreate().get();
        } finally {
            feed.stop();
        }
        Host.idle();
        RecyclerView list = home.findViewById(R.id.quakes_recycler_view);
        star(list, 0);
        // The star writes the pinned flag to the Realm row with id a.
        assertTrue(Realm.getDefaultInstance().where(RealmQuakeObject.class).equalTo("id", "a").findFirst().getPinned());

        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putString("PREF_KEY_DISTANCE", "100000").putString("PREF_KEY_MAGNITUDE_MAX", "2").apply();
        Host.idle();
        // Both quakes are M3, above the new maximum of 2, so the recreated list still reacts to
        // preference changes.
        assertEquals(List.of(), rows(list));
    }
}
