/*
 * Lets the user search stored earthquakes by place text and reports the selected one back to the
 * screen that started it. init opens Realm and sets a "do not refresh" result, and initViews wires
 * a text watcher that, on each non-empty query, refills quakesArrayList with case-insensitive
 * place matches and refreshes the adapter. A pin tap from the adapter puts the quake ID into the
 * result intent and switches the result to "refresh", and that result reaches the caller when the
 * activity finishes. Ad loading and the open counter work as on the map screen.
 */
package com.cyvilor.earthquakeapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.adapter.QuakesRVAdapter;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.utility.AdFailedException;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

/**
 * Search class provides search functionality for the quakes
 */

public class Search extends AppCompatActivity implements View.OnClickListener,
        QuakesRVAdapter.PinClickedListener {

    private static final String TAG = Search.class.getSimpleName();
    Context appContext;
    Realm realm;
    App app;
    SharedPreferences sharedPreferences;
    SharedPreferences eventsTrackPreferences;
    /**
     * Sum of the open counters for the search, map and details screens, including the current
     * opening; used to decide whether to load an interstitial.
     */
    int activitiesOpenCount;
    /**
     * One intent is kept for the whole activity so the ID set in onPinClicked goes with whatever
     * result is current when the activity finishes.
     */
    Intent activityResultIntent;
    ArrayList<RealmQuakeObject> quakesArrayList;
    QuakesRVAdapter quakesAdapter;
    TextView helpText;
    EditText searchEditText;
    ImageView clearImage;
    RecyclerView quakesRV;
    AdView bannerAd;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        init();
        initViews();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Counter for this screen, incremented to include the current opening and saved back
        // below.
        int count = eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_SEARCH_OPENED, 0) + 1;
        activitiesOpenCount = count;
        activitiesOpenCount += eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_MAP_OPENED, 0);
        activitiesOpenCount += eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_QUAKE_DETAILS_OPENED, 0);

        eventsTrackPreferences.edit().putInt(Constant.EVENT_ACTIVITY_SEARCH_OPENED, count)
                .apply();

        if (!sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover), false))
            loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in init; the list still holds Realm results, so the
        // adapter should not read them after this.
        if (!realm.isClosed())
            realm.close();

        // A loaded interstitial is shown as the screen is destroyed.
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    private void init() {
        appContext = getApplicationContext();
        realm = Realm.getDefaultInstance();
        app = App.getAppInstance();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        eventsTrackPreferences = getSharedPreferences(getString(R.string.events_track_preferences_file),
                Context.MODE_PRIVATE);

        activityResultIntent = new Intent();

        /* Setting resultCode to RES_SHOULD_NOT_REFRESH since no quake is selected initially */
        setResult(Home.RES_SHOULD_NOT_REFRESH, activityResultIntent);

        quakesArrayList = new ArrayList<>();
    }

    private void initViews() {
        helpText = (TextView) findViewById(R.id.search_help_text);
        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        clearImage = (ImageView) findViewById(R.id.search_clear);
        quakesRV = (RecyclerView) findViewById(R.id.search_recycler_view);
        bannerAd = (AdView) findViewById(R.id.search_banner_ad);

        clearImage.setOnClickListener(this);

        // Adapter and activity share quakesArrayList, so changes to the list reach the screen only
        // after notifyDataSetChanged.
        quakesAdapter = new QuakesRVAdapter(this, quakesArrayList, realm);
        quakesRV.setLayoutManager(new LinearLayoutManager(appContext));
        quakesRV.setAdapter(quakesAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or whitespace-only input is skipped, which leaves the previous results and
                // visibility as they were.
                String query = s.toString().trim();
                if (!query.isEmpty()) {
                    /* If there is something written in the text field, search through earthquakes
                     * in Realm and add the relevant quake objects to the ArrayList */
                    quakesArrayList.clear();
                    quakesAdapter.notifyDataSetChanged();   // Notifying the adapter of removing items

                    // Case-insensitive substring match on the place field, newest first; the
                    // objects added are Realm-managed rather than copies.
                    RealmResults<RealmQuakeObject> quakeObjects = realm.where(RealmQuakeObject.class)
                            .contains("place", query, Case.INSENSITIVE)
                            .findAllSorted("time", Sort.DESCENDING);
                    quakesArrayList.addAll(quakeObjects);
                    quakesAdapter.notifyDataSetChanged();

                    /* Showing a help text if nothing found for some query */
                    if (quakesArrayList.size() <= 0) {
                        helpText.setVisibility(View.VISIBLE);
                        quakesRV.setVisibility(View.GONE);
                    } else {
                        helpText.setVisibility(View.GONE);
                        quakesRV.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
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
                    // Thrown and caught immediately so the failure code is logged with a stack
                    // trace.
                    throw new AdFailedException("Ads failed to load with error code: " + i);
                } catch (AdFailedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });

        // An interstitial is created only when the combined open count is a multiple of the
        // threshold resource.
        if (activitiesOpenCount % getResources().getInteger(R.integer.interstitial_ad_threshold) == 0) {
            interstitialAd = new InterstitialAd(appContext);
            interstitialAd.setAdUnitId(getString(R.string.ad_mob_search_interstitial_unit_id));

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_clear:
                finish();
                break;
        }
    }

    @Override
    public void onPinClicked(String quakeID) {
        // A later pin overwrites the earlier ID. The result is delivered when the activity
        // finishes.
        activityResultIntent.putExtra(Constant.QUAKE_ID, quakeID);
        // Switches the result to refresh, and it stays that way for every later pin tap.
        setResult(Home.RES_SHOULD_REFRESH, activityResultIntent);
    }
}
