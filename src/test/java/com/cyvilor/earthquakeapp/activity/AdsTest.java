/*
 * Checks how screens handle their ads under Robolectric, where the banner request is expected to
 * fail. The open helper takes a screen to the point where it has asked for its banner and forces
 * the banner visible. It then drains the main looper so the failure callback can hide the banner
 * again. One test walks from Home to Details, Map and Search, checking which screen builds an
 * interstitial. The other makes the billing inventory report the ads remover as owned and checks
 * that Home's banner stays hidden.
 */
package com.cyvilor.earthquakeapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.billing_helper.Inventory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import usgs.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void ownNothing() {
        // Resets the owned SKU after each test, so a purchase set by one test does not carry into
        // the next.
        Inventory.setOwnedSkuForTest(null);
    }

    /** Builds the screen up to its ad request, shows the banner, then lets the ad's answer in. */
    static <T extends Activity> T open(Class<T> type, Intent intent, int banner) {
        // Stops short of resume, so only what the screen does up to post-create can have requested
        // the ad.
        T a = Robolectric.buildActivity(type, intent).create().start().postCreate(null).get();
        a.findViewById(banner).setVisibility(View.VISIBLE);
        Host.idle();
        // Setting VISIBLE just before makes this check prove the callback ran, not merely that the
        // banner started out hidden.
        assertEquals(View.GONE, a.findViewById(banner).getVisibility());
        return a;
    }

    @Test
    public void bannersHideOnFailureAndInterstitialAtTenthOpening() throws Exception {
        FeedServer feed = Host.feed(dir.getRoot().toPath(), "id,minutes,mag,lat,lon,depth,place\nq1,5,4.5,10,20,8,Here\n",
                "name,lat,lon\n");
        try {
            Home home = Host.launch().get();
            App app = App.getAppInstance();
            // Seeds the stored opening count at 7, so only a few openings remain before the tenth.
            // The assertions expect only Search, the last screen opened, to build an interstitial.
            app.getSharedPreferences(app.getString(R.string.events_track_preferences_file), 0).edit()
                    .putInt("EVENT_ACTIVITY_MAP_OPENED", 7).apply();
            open(Home.class, null, R.id.home_banner_ad);

            ((RecyclerView) home.findViewById(R.id.quakes_recycler_view)).getChildAt(0).performClick();
            Intent details = shadowOf(home).getNextStartedActivity();
            assertNull(open(QuakeDetails.class, details, R.id.quake_details_banner_ad).interstitialAd);

            home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_item_map));
            Intent map = shadowOf(home).getNextStartedActivity();
            assertNull(open(QuakesMap.class, map, R.id.quakes_map_banner_ad).interstitialAd);

            home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_item_search));
            Intent search = shadowOf(home).getNextStartedActivity();
            assertNotNull(open(Search.class, search, R.id.search_banner_ad).interstitialAd);
        } finally {
            feed.stop();
        }
    }

    @Test
    public void ownedAdsRemoverStoredBySplashHidesHomeBanner() throws Exception {
        App app = App.getAppInstance();
        Inventory.setOwnedSkuForTest(app.getString(R.string.sku_ads_remover_id));
        ActivityController<Home> home = Host.launch();
        // Splash, run by launch, has stored the owned ads remover in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_KEY_ADS_REMOVER", false));
        home.get().bannerAd.setVisibility(View.VISIBLE);
        // The banner is forced visible just before, so this pause and resume checks that resume
        // hides it again from the stored state.
        home.pause().resume();
        assertEquals(View.GONE, home.get().bannerAd.getVisibility());
    }
}
