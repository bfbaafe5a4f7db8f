/*
 * Opens QuakeDetails the way Home does and checks what it shows for one quake. The first test
 * launches with location permission and a city near the quake, then reads the texts, colours and
 * map. It next runs the service the screen starts to find nearby cities and follows the share,
 * browser and clear buttons. Finally it reopens the screen in kilometres to see the saved cities
 * used without a new fetch. The second test denies permission and checks that the distance falls
 * back, with a snackbar message.
 */
package com.cyvilor.earthquakeapp.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usgs.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuakeDetailsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // Taps Home's first card and opens the details it asks for.
    static QuakeDetails open(Home home) {
        ((RecyclerView) home.findViewById(R.id.quakes_recycler_view)).getChildAt(0).performClick();
        // Home starts Details for a result, so the intent comes from the for-result queue, not the
        // plain started-activity one.
        return open(shadowOf(home).getNextStartedActivityForResult().intent);
    }

    static QuakeDetails open(Intent i) {
        // setup runs create through resume; the idle then lets posted work finish before any view
        // is read.
        QuakeDetails d = Robolectric.buildActivity(QuakeDetails.class, i).setup().get();
        Host.idle();
        return d;
    }

    static String text(QuakeDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedCardShowsItsQuake() throws Exception {
        // One quake 150 minutes old at 35.0, 139.0, and one city, Town, a tenth of a degree north
        // of it.
        FeedServer feed = Host.feed(dir.getRoot().toPath(),
                "h\nq1,150,4.6,35.0,139.0,10,Near Town\n", "h\nTown,35.1,139.0\n");
        try {
            // The device is held one degree of latitude north of the quake. The test expects that
            // to read as 68.94 miles, and later as 110.95 kilometres.
            Host.holdLocation(36.0, 139.0);
            Home home = Host.launch().get();
            QuakeDetails d = open(home);
            assertEquals("4.6", text(d, R.id.quake_details_magnitude));
            assertEquals("Near Town", text(d, R.id.quake_details_place));
            // 150 minutes is expected to read as 2 hours ago; startsWith is used because more text
            // follows the relative time.
            assertTrue(text(d, R.id.quake_details_date_time).startsWith("2 hours ago"));
            assertEquals("35.0", text(d, R.id.quake_details_latitude));
            assertEquals("139.0", text(d, R.id.quake_details_longitude));
            assertEquals("68.94 Miles", text(d, R.id.quake_details_single_distance));
            // The header and the browser button take the colour the screen picks for magnitude
            // 4.6, which the test expects to be red.
            int red = ContextCompat.getColor(d, R.color.red);
            assertEquals(red, ((ColorDrawable) d.findViewById(R.id.quake_details_card_header).getBackground()).getColor());
            assertEquals(red, ((ColorDrawable) d.findViewById(R.id.quake_details_browser_button).getBackground()).getColor());
            assertEquals(1, d.mMap.getMarkers().size());
            assertEquals(139.0, d.mMap.getMarkers().get(0).getPosition().longitude, 0);
            assertEquals(35.0, d.mMap.getCameraTarget().latitude, 0);
            assertEquals(10, d.mMap.getCameraZoom(), 0);

            // Runs the cities lookup that Details started. It fills the text on screen and saves
            // the same string on the stored quake.
            Host.runStartedServices();
            assertEquals("Town\n", text(d, R.id.quake_details_cities_text));
            assertEquals("Town\n", Realm.getDefaultInstance().where(RealmQuakeObject.class)
                    .equalTo("id", "q1").findFirst().getNearbyCities());

            d.findViewById(R.id.quake_details_share_button).performClick();
            Intent share = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT))
                    .getStringExtra(Intent.EXTRA_TEXT).startsWith("M 4.6 - Near Town\n"));
            d.findViewById(R.id.quake_details_browser_button).performClick();
            Intent web = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            // The event page address carries the quake id and the feed's host and port.
            assertEquals("http://127.0.0.1:18089/earthquakes/eventpage/q1", web.getDataString());
            d.findViewById(R.id.quake_details_clear_button).performClick();
            assertTrue(d.isFinishing());

            // A second opening, in km: the saved cities, no fetch.
            PreferenceManager.getDefaultSharedPreferences(d).edit()
                    .putString(d.getString(R.string.pref_key_distance_unit), "km").commit();
            d = open(d.getIntent());
            // No service is queued: the cities saved by the first opening are shown instead of
            // being fetched again.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals("Town\n", text(d, R.id.quake_details_cities_text));
            assertEquals("110.95 Kilometers", text(d, R.id.quake_details_single_distance));
        } finally {
            feed.stop();
        }
    }

    @Test
    public void withoutPermissionDistanceIsUnknown() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), "h\nq1,5,2.0,35.0,139.0,10,Far\n", "h\n");
        try {
            // The clock is set here because this test runs Splash itself instead of going through
            // Host.launch.
            Host.realClock();
            Host.holdLocation(36.0, 139.0);
            // Permission is denied at Splash, so Home and then Details start without location
            // access even though a location is held.
            Intent next = shadowOf(Host.splash(false).get()).getNextStartedActivity();
            QuakeDetails d = open(Robolectric.buildActivity(Home.class, next).setup().get());
            assertEquals("Unknown", text(d, R.id.quake_details_single_distance));
            assertEquals("Can't calculate distance without location permission.", text(d, R.id.snackbar_text));
        } finally {
            feed.stop();
        }
    }
}
