/*
 * Robolectric tests for the Settings preference fragment hosted by the Settings activity: the rows
 * it lists, sharing the app, and the ads remover, which depends on the billing Inventory. open
 * builds the activity and idles so the fragment exists, and tap clicks rows by preference key. The
 * owned product is set through Inventory's test hook and cleared after each test.
 */
package com.cyvilor.earthquakeapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.billing_helper.Inventory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String ADS = "PREF_KEY_ADS_REMOVER";

    @After
    public void ownNothing() {
        // Clears the owned product so a value set by one test does not reach the next.
        Inventory.setOwnedSkuForTest(null);
    }

    static Settings open(Intent intent) {
        Activity a = Robolectric.buildActivity(com.cyvilor.earthquakeapp.activity.Settings.class, intent).setup().get();
        Host.idle();
        // The fragment fills the content view, so it is looked up by that id; the cast is to this
        // package's Settings fragment, not to the activity of the same name.
        return (Settings) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key, or lists the keys when null. */
    static List<String> tap(Settings s, String key) {
        ListView list = s.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Keys are collected in adapter order; a null key matches none, so that call only
            // lists them.
            keys.add(((Preference) rows.getItem(i)).getKey());
            if (keys.get(i).equals(key)) list.performItemClick(null, i, i);
        }
        Host.idle();
        return keys;
    }

    @Test
    public void drawerSettingsListsEveryPreference() throws Exception {
        Home home = Host.launch().get();
        NavigationView nav = home.findViewById(R.id.main_navigation_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_item_settings));
        // Builds the Settings activity from the intent the drawer item started.
        Settings s = open(shadowOf(home).getNextStartedActivity());

        assertEquals(Arrays.asList("PREF_KEY_SHARE_APP", "PREF_KEY_TIME", "PREF_KEY_DISTANCE",
                "PREF_KEY_DISTANCE_UNIT", "PREF_KEY_MAGNITUDE_RANGE", "PREF_KEY_MAP_TYPE", ADS,
                "PREF_KEY_APP_SIGNATURE"), tap(s, null));
        // Distance entries start in miles by default.
        assertEquals("Within 100 miles", s.distanceList.getEntries()[0]);
        // getView binds the custom signature row so its version text can be read.
        View sig = s.findPreference("PREF_KEY_APP_SIGNATURE").getView(null, s.getListView());
        assertEquals("2.0", ((TextView) sig.findViewById(R.id.settings_version_text_view)).getText());

        tap(s, "PREF_KEY_SHARE_APP");
        Intent chooser = shadowOf(s.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s.getString(R.string.hey_checkout_this_app, s.getString(R.string.app_url_short)),
                send.getStringExtra(Intent.EXTRA_TEXT));

        tap(s, ADS);
        // With no owned product the purchase attempt shows a toast and the switch stays off.
        assertEquals("Purchases are not available here. Nothing was bought.", ShadowToast.getTextOfLatestToast());
        assertFalse(s.adsRemover.isChecked());
    }

    @Test
    public void adsRemoverStoresUnpaidThenOwnedWithoutPurchase() {
        Settings s = open(null);
        tap(s, ADS);
        // A tap with nothing owned stores false under the key.
        assertEquals(false, s.sharedPreferences.getAll().get(ADS));

        // Resets the toast record so the null check below covers only the second tap.
        ShadowToast.reset();
        // With the product owned, the tap checks the switch and stores true, and no toast appears.
        Inventory.setOwnedSkuForTest(s.getString(R.string.sku_ads_remover_id));
        tap(s, ADS);
        assertTrue(s.adsRemover.isChecked());
        assertEquals(true, s.sharedPreferences.getAll().get(ADS));
        assertNull(ShadowToast.getLatestToast());
    }
}
