/*
 * Robolectric tests for QuakesFetcher, the service that chooses how far back to fetch from the
 * time of the last update, stores the quakes in Realm and colours them by magnitude. setUp serves
 * five quakes of rising age and magnitude. fetch stores a last-update time, starts the service
 * with or without a task type, runs it and checks the stored ids. Realm keeps its rows between
 * fetch calls within a test, so each expected set includes what earlier calls stored.
 */
package com.cyvilor.earthquakeapp.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

import io.realm.Realm;
import usgs.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuakesFetcherTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences events;
    FeedServer feed;
    Intent notified;
    long now;

    // Minutes before now: h in the hour, d in the day, w in the week, m1/m2 in the month.
    @Before
    public void setUp() throws Exception {
        Host.realClock();
        // Timestamps the service writes are compared against this instant.
        now = System.currentTimeMillis();
        events = app.getSharedPreferences(app.getString(R.string.events_track_preferences_file), Context.MODE_PRIVATE);
        feed = Host.feed(dir.getRoot().toPath(), "id,min,mag,lat,lon,depth,place\n"
                + "h,30,1.49,1,1,5,H\nd,600,1.5,1,1,5,D\nw,6000,2.5,1,1,5,W\n"
                + "m1,20000,3.5,1,1,5,M1\nm2,30000,4.5,1,1,5,M2\n", "name,lat,lon\n");
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    // J11: Home destroyed starts a database fetch (task 0); never loaded -> month feed.
    @Test
    public void homeDestroyedLoadsMonthFeed() throws Exception {
        Host.launch().pause().stop().destroy();
        // The service is started with task type 0; the default -1 would show that the extra was
        // missing.
        assertEquals(0, shadowOf(app).peekNextStartedService().getIntExtra(QuakesFetcher.SERVICE_TASK_TYPE, -1));
        Host.runStartedServices();
        // The TreeMap sorts the ids; all five are stored, m2 at 30000 minutes included.
        assertEquals("[d, h, m1, m2, w]", stored().keySet().toString());
        assertTrue(events.getLong("EVENT_DB_LAST_UPDATED", 0) >= now);
    }

    // Feed choice from the last update times, and the colour bands of what is stored.
    @Test
    public void feedChoiceAndColourBands() throws Exception {
        // Keeps the last broadcast so that each step can check what the service sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notified = intent;
            }
        }, new IntentFilter(QuakesFetcher.ACTION));
        // 3000000 ms is 50 minutes since the last refresh, so only h, 30 minutes old, comes back.
        fetch(null, "EVENT_QUAKES_LAST_UPDATED", now - 3000000L, "[h]");
        assertTrue(events.getLong("EVENT_QUAKES_LAST_UPDATED", 0) >= now);
        // The service sends -1; the default 5 keeps a missing extra from passing.
        assertEquals(-1, notified.getIntExtra(QuakesFetcher.SERVICE_RESULT_CODE, 5));
        // About 62 minutes since the refresh also brings in d, which is 600 minutes old.
        fetch(null, "EVENT_QUAKES_LAST_UPDATED", now - 3700000L, "[d, h]");
        // About 83 hours since the database update: nothing new is stored and the timestamp is
        // left as set.
        fetch(0, "EVENT_DB_LAST_UPDATED", now - 300000000L, "[d, h]");
        // The broadcast for task 0 carries no result code.
        assertFalse(notified.hasExtra(QuakesFetcher.SERVICE_RESULT_CODE));
        assertEquals(now - 300000000L, events.getLong("EVENT_DB_LAST_UPDATED", 0));
        // About 6.9 days brings in w at 6000 minutes, and about 7.1 days then brings in m1 and m2.
        fetch(0, "EVENT_DB_LAST_UPDATED", now - 600000000L, "[d, h, w]");
        fetch(0, "EVENT_DB_LAST_UPDATED", now - 610000000L, "[d, h, m1, m2, w]");
        Map<String, String> colours = stored();
        // 1.49 is green and 1.5 is blue, so the band edge lies between them; 2.5 is purple, 3.5
        // yellow and 4.5 red.
        assertEquals(colour(R.color.green), colours.get("h"));
        assertEquals(colour(R.color.blue), colours.get("d"));
        assertEquals(colour(R.color.purple), colours.get("w"));
        assertEquals(colour(R.color.yellow), colours.get("m1"));
        assertEquals(colour(R.color.red), colours.get("m2"));
    }

    private void fetch(Integer task, String key, long lastUpdated, String expectIds) throws Exception {
        events.edit().putLong(key, lastUpdated).apply();
        Intent intent = new Intent(app, QuakesFetcher.class);
        if (task != null) intent.putExtra(QuakesFetcher.SERVICE_TASK_TYPE, task);
        app.startService(intent);
        Host.runStartedServices();
        assertEquals(expectIds, stored().keySet().toString());
    }

    private String colour(int id) {
        // Formats the colour as # and eight lower-case hex digits, alpha first, the form it is
        // compared with against the stored colour strings.
        return String.format("#%08x", app.getColor(id));
    }

    private static Map<String, String> stored() {
        Map<String, String> colours = new TreeMap<>();
        // Keyed by id so the order is fixed whatever order Realm returns.
        for (RealmQuakeObject q : Realm.getDefaultInstance().where(RealmQuakeObject.class).findAll())
            colours.put(q.getId(), q.getColor());
        return colours;
    }
}
