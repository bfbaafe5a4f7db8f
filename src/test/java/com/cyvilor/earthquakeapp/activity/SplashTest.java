/*
 * Robolectric tests for Splash's start-up path: it asks for coarse location, starts a
 * QuakesFetcher refresh unless one is already running, and opens Home once the fetch ends or
 * fails. The tests serve quake CSV from a temporary folder, run the started services, then check
 * the Realm store, toasts, preferences and the next started activity. Every test ends in
 * assertHome, since Home must open whether the fetch succeeded, failed, was skipped or finished
 * while Splash was paused.
 */
package com.cyvilor.earthquakeapp.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.service.QuakesFetcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import usgs.FeedServer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Holds the files the feed server reads; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();

    // J1: billing unpaid -> flag false, permission asked, refresh fetch (day feed) stored, then Home.
    @Test
    public void startUpFetchesDayFeedThenOpensHome() throws Exception {
        Host.realClock();
        FeedServer feed = Host.feed(dir.getRoot().toPath(), "id,min,mag,lat,lon,depth,place\n"
                + "d,600,2.0,10.5,-20.5,5,Day\nw,3000,3.0,1,1,5,Week\n", "name,lat,lon\n");
        try {
            // The read below defaults to true, so only a stored false passes; storing true first
            // means Splash itself must write the false.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.pref_key_ads_remover), true).apply();
            Splash splash = Host.splash(true).get();
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                    .getBoolean(app.getString(R.string.pref_key_ads_remover), true));
            assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION},
                    shadowOf(splash).getLastRequestedPermission().requestedPermissions);
            List<RealmQuakeObject> stored = Realm.getDefaultInstance().where(RealmQuakeObject.class).findAll();
            // Only d is stored: it is 600 minutes old, while w at 3000 minutes (50 hours) lies
            // outside the day feed.
            assertEquals(1, stored.size());
            assertEquals("d", stored.get(0).getId());
            assertEquals(10.5, stored.get(0).getLatitude(), 0);
            assertEquals(-20.5, stored.get(0).getLongitude(), 0);
            assertHome(splash);
        } finally {
            // Stops the server even when an assertion fails, so it does not outlive the test.
            feed.stop();
        }
    }

    // J1 failure: no feed server -> "Network error!" toast, refresh time kept, Home still opens.
    @Test
    public void fetchFailureToastsAndOpensHome() throws Exception {
        Host.realClock();
        Splash splash = Host.splash(false).get();
        assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
        // The default 0 comes back, so a failed fetch writes no refresh time.
        assertEquals(0, app.getSharedPreferences(app.getString(R.string.events_track_preferences_file),
                Context.MODE_PRIVATE).getLong("EVENT_QUAKES_LAST_UPDATED", 0));
        assertHome(splash);
    }

    // J1: a fetch already running -> no second fetch, Home at once.
    @Test
    public void runningFetchOpensHomeAtOnce() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, QuakesFetcher.class);
        // Reports QuakesFetcher as running, which Splash checks before starting one.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        // Granted ahead so no permission request interrupts start-up.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Host.idle();
        // Null means no service was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertHome(splash);
    }

    // Play services' connection drops: the fetch goes on without a location.
    @Test
    public void droppedConnectionStillFetches() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Drops the fetch started during setup, so the check below sees only what the suspension
        // starts.
        shadowOf(app).clearStartedServices();
        splash.mGoogleApiClient.disconnect();
        splash.onConnectionSuspended(1);
        assertEquals(QuakesFetcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // The fetch ends while the splash is paused, say with the permission dialog up.
    @Test
    public void fetchEndingWhilePausedStillOpensHome() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Host.idle();
        // Answering the request with a denial lets start-up go on without a location.
        controller.get().onRequestPermissionsResult(0, new String[]{ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause();
        // The fetch finishes while Splash is paused, and Home must still open after resume.
        Host.runStartedServices();
        controller.resume();
        assertHome(controller.get());
    }

    private static void assertHome(Splash splash) {
        // Checks both that Home was started and that Splash is finishing.
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
