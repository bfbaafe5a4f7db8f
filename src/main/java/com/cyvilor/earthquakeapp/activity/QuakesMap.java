/*
 * Shows the stored earthquakes that match the user's saved magnitude and time preferences as
 * coloured markers on a map, one page at a time. onCreate reads the preferences and binds the
 * views, then onPostCreate copies the matching quakes into quakesArrayList and counts this opening
 * toward the ad threshold. When the map is ready, a background task builds one MarkerOptions per
 * quake, and the page window markersFrom to markersTo, capped at markersLimit, is drawn. The arrow
 * buttons move that window and redraw it.
 */
package com.cyvilor.earthquakeapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.utility.AdFailedException;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Locale;

/**
 * QuakesMap class handles showing a map with markers(pins) for each earthquake
 * matching the user's preferences.
 */

public class QuakesMap extends AppCompatActivity implements OnMapReadyCallback,
        View.OnClickListener {

    private static final String TAG = QuakesMap.class.getSimpleName();
    Context context;
    App app;
    Realm realm;
    SharedPreferences sharedPreferences;
    SharedPreferences eventsTrackPreferences;
    /**
     * Sum of the open counters for the map, details and search screens, including the current
     * opening; loadAds uses it to decide whether to load an interstitial.
     */
    int activitiesOpenCount;
    /**
     * Unmanaged copies of the matching quakes, newest first; each element also carries the
     * MarkerOptions built for it in onMapReady.
     */
    ArrayList<RealmQuakeObject> quakesArrayList;
    GoogleMap map;
    int mapType;
    double prefMinMag, prefMaxMag;
    long prefTime;
    int prefMaxDis;
    TextView title, fromToQuakes, totalQuakes;
    AdView bannerAd;
    InterstitialAd interstitialAd;
    ImageView arrowLeft, arrowRight;
    /**
     * markersFrom is inclusive and markersTo exclusive, both indexes into quakesArrayList;
     * totalMarkers is its size once the markers are built.
     */
    int markersLimit, totalMarkers, markersFrom, markersTo;
    /**
     * Each holds '#' plus the lowercase hex of a colour resource's ARGB int, so it has eight hex
     * digits for an opaque colour and is compared as a string with each quake's stored colour.
     */
    String colorYellowString, colorBlueString, colorGreenString, colorPurpleString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quakes_map);

        // init must run before initViews, because initViews uses app for the title typeface.
        init();
        initViews();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after initViews, so the arrow views it may hide already exist.
        getQuakesFromRealm();

        // Counter for this screen, incremented to include the current opening.
        int count = eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_MAP_OPENED, 0) + 1;
        activitiesOpenCount = count;
        activitiesOpenCount += eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_QUAKE_DETAILS_OPENED, 0);
        activitiesOpenCount += eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_SEARCH_OPENED, 0);

        eventsTrackPreferences.edit().putInt(Constant.EVENT_ACTIVITY_MAP_OPENED, count)
                .apply();

        // Ads load only while the ads-remover preference is unset or false.
        if (!sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover), false))
            loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in init.
        if (!realm.isClosed())
            realm.close();

        // The interstitial, if one was created and has finished loading, is shown as this screen
        // is destroyed.
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    private void init() {
        context = getApplicationContext();
        app = App.getAppInstance();
        realm = Realm.getDefaultInstance();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        eventsTrackPreferences = getSharedPreferences(getString(R.string.events_track_preferences_file),
                Context.MODE_PRIVATE);

        quakesArrayList = new ArrayList<>();

        markersLimit = getResources().getInteger(R.integer.default_markers_limit_quakes_map);
        // Preference values are stored as strings and parsed here; a stored value that is not a
        // valid number throws NumberFormatException.
        mapType = Integer.parseInt(
                sharedPreferences.getString(Constant.PREF_KEY_MAP_TYPE, Constant.PREF_DEFAULT_MAP_TYPE));
        prefMinMag = Integer.parseInt(sharedPreferences.getString(Constant.PREF_KEY_MAGNITUDE_MIN,
                Constant.PREF_DEFAULT_MAGNITUDE_MIN));
        prefMaxMag = Integer.parseInt(sharedPreferences.getString(Constant.PREF_KEY_MAGNITUDE_MAX,
                Constant.PREF_DEFAULT_MAGNITUDE_MAX));
        // Time window to look back, in the same units as System.currentTimeMillis, as used by the
        // query in getQuakesFromRealm.
        prefTime = Long.parseLong(sharedPreferences.getString(Constant.PREF_KEY_TIME,
                Constant.PREF_DEFAULT_TIME));
        prefMaxDis = Integer.parseInt(sharedPreferences.getString(Constant.PREF_KEY_DISTANCE,
                Constant.PREF_DEFAULT_DISTANCE));

        colorYellowString = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.yellow));
        colorBlueString = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.blue));
        colorGreenString = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.green));
        colorPurpleString = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.purple));
    }

    private void initViews() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.quakes_map_fragment_map);
        // onMapReady is called back once the map is available; it is the only place markers get
        // built.
        mapFragment.getMapAsync(this);

        title = (TextView) findViewById(R.id.quakes_map_title);
        fromToQuakes = (TextView) findViewById(R.id.quakes_map_from_to_quakes);
        totalQuakes = (TextView) findViewById(R.id.quakes_map_total_quakes);
        arrowLeft = (ImageView) findViewById(R.id.quakes_map_arrow_left);
        arrowRight = (ImageView) findViewById(R.id.quakes_map_arrow_right);
        bannerAd = (AdView) findViewById(R.id.quakes_map_banner_ad);

        findViewById(R.id.quakes_map_clear).setOnClickListener(this);
        arrowLeft.setOnClickListener(this);
        arrowRight.setOnClickListener(this);

        title.setTypeface(app.getMainTypeface());
    }

    private void getQuakesFromRealm() {
        /* GET the quakes according to the user's preferences */
        long timeNow = System.currentTimeMillis();
        // Keeps quakes whose magnitude lies within the min and max inclusive and whose time is no
        // older than timeNow minus prefTime, newest first.
        RealmResults<RealmQuakeObject> results = realm.where(RealmQuakeObject.class)
                .greaterThanOrEqualTo("magnitude", prefMinMag)
                .lessThanOrEqualTo("magnitude", prefMaxMag)
                .greaterThanOrEqualTo("time", timeNow - prefTime)
                .findAllSorted("time", Sort.DESCENDING);

        Log.d(TAG, "Quakes loaded from realm: " + results.size());

        // Copies the results out of Realm so the background task in onMapReady can read the
        // objects off the thread that owns this Realm instance.
        quakesArrayList.addAll(realm.copyFromRealm(results));

        // With no more quakes than one page holds there is nothing to page through, so both arrows
        // are hidden.
        if (quakesArrayList.size() <= markersLimit) {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }
    }

    private void loadAds() {
        AdRequest.Builder reqBuilder = new AdRequest.Builder();
        // Attaches the user's location to the request when the App has one.
        if (app.getUserLocation() != null)
            reqBuilder.setLocation(app.getUserLocation());

        bannerAd.loadAd(reqBuilder.build());
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                bannerAd.setVisibility(View.GONE);

                try {
                    // The exception is thrown and caught at once so its stack trace, with the
                    // error code, is written to the log.
                    throw new AdFailedException("Ads failed to load with error code: " + i);
                } catch (AdFailedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });

        // An interstitial is created only when the combined open count is a multiple of the
        // threshold resource; with a threshold of 3, a count of 6 loads one and a count of 7 does
        // not.
        if (activitiesOpenCount % getResources().getInteger(R.integer.interstitial_ad_threshold) == 0) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(getString(R.string.ad_mob_quakes_map_interstitial_unit_id));

            // Reuses the same builder, so this request also carries the location.
            interstitialAd.loadAd(reqBuilder.build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    try {
                        throw new AdFailedException("Ads failed to load with error code: " + i);
                    } catch (AdFailedException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so updateMarkersOnMap and the arrow handlers can redraw; until it is set,
        // updateMarkersOnMap does nothing.
        map = googleMap;
        map.setMapType(mapType);

        /* Asynchronously add markers to the map for each quake */
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Builds the options only; adding markers to the map is left to onPostExecute, on
                // the main thread.
                MarkerOptions mOptions;
                LatLng position;
                String quakeColor;

                for (RealmQuakeObject quake : quakesArrayList) {
                    mOptions = new MarkerOptions();

                    position = new LatLng(quake.getLatitude(), quake.getLongitude());
                    mOptions.position(position);
                    mOptions.title(quake.getTitle());

                    quakeColor = quake.getColor();
                    // A colour that matches none of these keeps the default marker.
                    if (quakeColor.equals(colorYellowString)) {
                        mOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    } else if (quakeColor.equals(colorGreenString)) {
                        mOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    } else if (quakeColor.equals(colorBlueString)) {
                        mOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                    } else if (quakeColor.equals(colorPurpleString)) {
                        mOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                    }

                    // Stored on the quake so paging can re-add markers without rebuilding them.
                    quake.setMarkerOptions(mOptions);
                }

                /* Set the index for the markers from and to wrt. the markers list `quakesArrayList`
                 * The markers limit is the limit to the markers shown, not the limit of markers
                 * available in the `quakesArrayList` */
                totalMarkers = quakesArrayList.size();
                markersFrom = 0;
                // First page is the first markersLimit quakes, or all of them if there are fewer;
                // 250 quakes with a limit of 100 gives 0 to 100.
                markersTo = (totalMarkers < markersLimit) ? totalMarkers : markersLimit;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread once the background loop has finished.
                updateMarkersOnMap(markersFrom, markersTo);

                fromToQuakes.setText(String.format(
                        Locale.ENGLISH, "From: %d\tTo: %d", markersFrom, markersTo));
                totalQuakes.setText(String.format(Locale.ENGLISH, "Total: %d", totalMarkers));
            }
        }.execute();
    }

    /**
     * Clears every marker on the map and adds the quakes from index from up to, but not including,
     * to.
     */
    private void updateMarkersOnMap(int from, int to) {
        if (map != null) {
            map.clear();

            for (int i = from; i < to; i++) {
                try {
                    map.addMarker(quakesArrayList.get(i).getMarkerOptions());
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quakes_map_clear:
                finish();
                break;

            case R.id.quakes_map_arrow_left:
                // Steps back one page, stopping at 0; with 250 quakes and a limit of 100, from 150
                // to 250 becomes from 50 to 150.
                markersFrom = (markersFrom - markersLimit >= 0) ? markersFrom - markersLimit : 0;
                markersTo = markersFrom + markersLimit;

                updateMarkersOnMap(markersFrom, markersTo);

                fromToQuakes.setText(String.format(
                        Locale.ENGLISH, "From: %d\tTo: %d", markersFrom, markersTo));
                break;

            case R.id.quakes_map_arrow_right:
                // Steps forward one page, clamped to the total; with 250 quakes, from 100 to 200
                // becomes from 150 to 250, not 200 to 300.
                markersTo = (markersTo + markersLimit < totalMarkers)
                        ? markersTo + markersLimit : totalMarkers;
                // Derives the start from the clamped end, so the last page still shows a full
                // markersLimit quakes; the arrows are visible only when the total exceeds the
                // limit, so this stays at or above 0.
                markersFrom = markersTo - markersLimit;

                updateMarkersOnMap(markersFrom, markersTo);

                fromToQuakes.setText(String.format(
                        Locale.ENGLISH, "From: %d\tTo: %d", markersFrom, markersTo));
                break;
        }
    }
}
