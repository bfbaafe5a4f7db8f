/*
 * Checks the app's start-up work under Robolectric, which creates the application once per test;
 * the tests call onCreate again to act as further starts. One test follows the launch counter, and
 * the reset of settings and of the stored update time when the stored version code differs. The
 * other checks that a store written with a different field list is removed, and that a pinned
 * quake outlives a later start.
 */
package com.cyvilor.earthquakeapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    App app = (App) RuntimeEnvironment.getApplication();
    SharedPreferences events = app.getSharedPreferences(app.getString(R.string.events_track_preferences_file), Context.MODE_PRIVATE);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    // J12: launch count, settings reset only on another version code, typeface loaded.
    @Test
    public void housekeepingOnEachStart() {
        // Already 1 because Robolectric ran onCreate once when it created the application.
        assertEquals(1, events.getInt("EVENT_APP_LAUNCHED_COUNT", 0));
        assertNotNull(app.getMainTypeface());
        settings.edit().putString("PREF_KEY_TIME", "3600000").apply();
        events.edit().putLong("EVENT_DB_LAST_UPDATED", 5).apply();
        // The stored version code still matches, so the preference and update time written just
        // above must come through untouched.
        app.onCreate();
        assertEquals(2, events.getInt("EVENT_APP_LAUNCHED_COUNT", 0));
        assertEquals("3600000", settings.getString("PREF_KEY_TIME", null));
        assertEquals(5, events.getLong("EVENT_DB_LAST_UPDATED", 0));
        // A version code other than the running build's forces the reset path; afterwards the
        // build's own code, 18 here, is stored.
        events.edit().putInt("EVENT_APP_VERSION_CODE", 17).apply();
        app.onCreate();
        assertFalse(settings.contains("PREF_KEY_TIME"));
        // The default of -1 tells a stored 0 apart from a removed key: the reset writes 0 rather
        // than deleting it.
        assertEquals(0, events.getLong("EVENT_DB_LAST_UPDATED", -1));
        assertEquals(18, events.getInt("EVENT_APP_VERSION_CODE", 0));
    }

    // A store written with other fields is deleted and starts empty; a pinned quake then survives restarts.
    @Test
    public void schemaChangeResetsStoreAndPinsSurvive() throws Exception {
        File stored = new File(app.getFilesDir(), "default.realm");
        // The field list id, oldField differs from RealmQuakeObject's own, so start-up is expected
        // to treat the store as written with other fields and delete it.
        Files.writeString(stored.toPath(), "{\"" + RealmQuakeObject.class.getName()
                + "\":{\"fields\":[\"id\",\"oldField\"],\"rows\":[{\"id\":\"old\",\"oldField\":1}]}}");
        app.onCreate();
        assertFalse(stored.exists());
        Realm realm = Realm.getDefaultInstance();
        assertTrue(realm.where(RealmQuakeObject.class).findAll().isEmpty());
        RealmQuakeObject quake = new RealmQuakeObject("q", "P", 2, 1, 1, "u", "t", "d", "#ff000000", 1);
        quake.setPinned(true);
        realm.beginTransaction();
        realm.copyToRealm(quake);
        realm.commitTransaction();
        // A second start, now with a matching store, must keep the row and its pinned flag.
        app.onCreate();
        List<RealmQuakeObject> quakes = Realm.getDefaultInstance().where(RealmQuakeObject.class).findAll();
        assertEquals(1, quakes.size());
        assertTrue(quakes.get(0).getPinned());
    }
}
