package com.cyvilor.earthquakeapp.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.adapter.QuakesRVAdapter;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.service.QuakesFetcher;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

/**
 * Lists stored quakes filtered by the user's magnitude, time and distance preferences. It reloads
 * from Realm on every preference change and on every successful fetcher broadcast.
 */
public class QuakesList extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = QuakesList.class.getSimpleName();

    // Main swipe to refresh layout
    SwipeRefreshLayout swipeRefreshLayout;

    // Main quakes RecyclerView
    RecyclerView quakesRV;

    // Main quakes adapter for recyclerview
    QuakesRVAdapter quakeAdapter;

    // Quake arraylist for use with quakeAdapter
    public ArrayList<RealmQuakeObject> quakesArrayList;

    // Default app shared preferences
    SharedPreferences sharedPreferences;

    // App shared preferences for events track
    SharedPreferences eventsTrackPreferences;

    // User preferences
    double prefMinMag, prefMaxMag;
    /**
     * Upper distance bound, compared directly against Location.distanceTo, which returns meters.
     */
    int prefMaxDis;
    /**
     * Look-back window in milliseconds. Only quakes whose time is at least now minus this value
     * are kept.
     */
    long prefTime;

    TextView noQuakesTextView;

    Context appContext;

    // Activity context
    Activity activity;

    // Database
    Realm realm;

    // Service broadcast receiver
    BroadcastReceiver quakesFetchedReceiver;

    // Main App instance
    App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        appContext = activity.getApplicationContext();
        app = App.getAppInstance();

        // Initialize shared preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Initialize event track preferences.
        eventsTrackPreferences =
                appContext.getSharedPreferences(getString(R.string.events_track_preferences_file), Context.MODE_PRIVATE);

        // Initialize default realm with default config.
        realm = Realm.getDefaultInstance();

        // Initialize service broadcast receiver.
        quakesFetchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing result code counts as success.
                int resultCode = intent.getIntExtra(QuakesFetcher.SERVICE_RESULT_CODE,
                        Activity.RESULT_OK);

                // On success, getQuakesFromRealm stops the refresh spinner itself. On failure
                // nothing reloads, so the spinner has to be stopped here.
                if (resultCode == Activity.RESULT_OK) {
                    getQuakesFromRealm();
                } else {
                    Toast.makeText(appContext,
                            intent.getStringExtra(QuakesFetcher.SERVICE_ERROR_MESSAGE),
                            Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quakes_list, container, false);
    }

    @Override
    public void onResume() {
        // Registered only while resumed. A fetch that finishes while paused does not trigger a
        // reload.
        super.onResume();

        // Initialize intent filter for broadcast receiver.
        IntentFilter intentFilter =
                new IntentFilter(QuakesFetcher.ACTION);

        // Register broadcast receiver to receive broadcasted messages from service.
        LocalBroadcastManager.getInstance(appContext).
                registerReceiver(quakesFetchedReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receiver.
        LocalBroadcastManager.getInstance(appContext).
                unregisterReceiver(quakesFetchedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views, list and adapter must exist before the first load, because getQuakesFromRealm
        // uses all of them.
        initViewsSetListeners();
        getQuakesFromRealm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Closes the instance opened in onCreate. Quakes held in the list are Realm objects and
        // must not be read after this.
        realm.close();
    }

    @Override
    public void onRefresh() {

        startFetcherService();

    }

    // Tries to start service.
    private void startFetcherService() {

        // If a QuakesFetcher is already running, no second fetch is started. The spinner is then
        // stopped here.
        boolean shouldStartService = true;

        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            // Matches by substring of the running service's class name.
            if (service.service.getClassName().contains(QuakesFetcher.class.getName())) {
                shouldStartService = false;
            }

        }

        if (shouldStartService) {
            Intent startServiceProcessing =
                    new Intent(appContext, QuakesFetcher.class);
            appContext.startService(startServiceProcessing);
        } else {
            // Cancel the refresh
            swipeRefreshLayout.setRefreshing(false);
        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String changedPreference) {

        // The location warning applies only to the distance key. Any changed key, including
        // unrelated ones, reloads the list.
        if (changedPreference.equals(Constant.PREF_KEY_DISTANCE)) {

            // If distance preference is changed then check if user's location
            // is available.
            if (App.getAppInstance().getUserLocation() == null) {

                Toast.makeText(appContext, getString(R.string.help_text_location_not_found),
                        Toast.LENGTH_SHORT).show();

            }

        }

        // Update quakes recyclerview.
        getQuakesFromRealm();

    }

    // Updates the app preferences.
    private void updatePreferences() {

        // Values are stored as strings, so a non-numeric stored value throws NumberFormatException
        // here. The defaults are magnitudes 0 to 9, 86400000 ms (24 hours), and 999999999 m, about
        // a million km, which is far beyond any distance on Earth.
        prefMinMag = Integer.parseInt(
                sharedPreferences.getString(Constant.PREF_KEY_MAGNITUDE_MIN, Constant.PREF_DEFAULT_MAGNITUDE_MIN));

        prefMaxMag = Integer.parseInt(
                sharedPreferences.getString(Constant.PREF_KEY_MAGNITUDE_MAX, Constant.PREF_DEFAULT_MAGNITUDE_MAX));

        prefTime = Long.parseLong(
                sharedPreferences.getString(Constant.PREF_KEY_TIME, Constant.PREF_DEFAULT_TIME));

        prefMaxDis = Integer.parseInt(
                sharedPreferences.getString(Constant.PREF_KEY_DISTANCE, Constant.PREF_DEFAULT_DISTANCE));
    }

    // Inits the view components and sets listeners.
    private void initViewsSetListeners() {

        // Store references to views.
        noQuakesTextView = (TextView) getActivity().findViewById(R.id.no_quakes_text_view);
        quakesRV = (RecyclerView) getActivity().findViewById(R.id.quakes_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.main_swipe_refresh);

        // Initialize arraylist.
        quakesArrayList = new ArrayList<>();

        // Set swipe to refresh layout listeners
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.yellow,
                R.color.green, R.color.blue, R.color.purple);

        // Init adapter.
        quakeAdapter = new QuakesRVAdapter(activity, quakesArrayList, realm);
        quakesRV.setLayoutManager(new LinearLayoutManager(appContext));
        quakesRV.setAdapter(quakeAdapter);

    }

    // Gets quakes from db, newest first, filtered by magnitude,
    // time and distance.
    private void getQuakesFromRealm() {

        // Show refreshing layout.
        swipeRefreshLayout.setRefreshing(true);

        // Update preferences.
        updatePreferences();

        // Clear out arrayList.
        quakesArrayList.clear();
        // The adapter is told the list is empty before rows are re-added one by one.
        quakeAdapter.notifyDataSetChanged();

        // Get current time in milliseconds and subtract from it,
        // the value from preferences.
        long timePreference = System.currentTimeMillis() - prefTime;

        // Queries for quakes.
        RealmResults<RealmQuakeObject> quakesFetched =
                realm.where(RealmQuakeObject.class)
                        .greaterThanOrEqualTo("magnitude", prefMinMag)
                        .lessThanOrEqualTo("magnitude", prefMaxMag)
                        .greaterThanOrEqualTo("time", timePreference)
                        .findAllSorted("time", Sort.DESCENDING);

        Log.d(TAG, "Quakes loaded from realm: " + quakesFetched.size());

        // Quake location.
        Location quakeLocation = null;

        // Get user's location.
        Location userLocation = app.getUserLocation();

        if (userLocation != null) {
            // This copy of the user's location is reused for every quake. Only its latitude and
            // longitude are overwritten.
            quakeLocation = new Location(userLocation);
        }

        RealmQuakeObject tempQuake;

        // For each time-accepted quake, calculate its distance from
        // the user's location.
        for (int i=0; i<quakesFetched.size(); i++) {

            // Relative text such as "3 hours ago" is computed at load time and only changes on the
            // next load.
            tempQuake = quakesFetched.get(i);

            // Set quake time.
            tempQuake.setDateTime(
                    DateUtils.getRelativeTimeSpanString(tempQuake.getTime())
                            .toString());

            // User's location is available.
            if (userLocation != null) {

                quakeLocation.setLatitude(tempQuake.getLatitude());
                quakeLocation.setLongitude(tempQuake.getLongitude());

                // Get the distance in meters from his location.
                float distance = userLocation.distanceTo(quakeLocation);

                // If the user's distance is less than or equal to the distance
                // preference, it should be displayed in the app.
                if (distance <= prefMaxDis) {
                    quakesArrayList.add(tempQuake);
                    quakeAdapter.notifyItemInserted(quakesArrayList.size() - 1);
                }
            } else {  // User's location is not available.

                // Without a user location no distance filter is applied. Every magnitude and time
                // match is shown.
                quakesArrayList.add(tempQuake);
                quakeAdapter.notifyItemInserted(i);
            }

        }

        // Cancel swipe to refresh layout.
        swipeRefreshLayout.setRefreshing(false);

        // If arraylist is empty, show 'help text' and hide quakes recycler view.
        if (quakesArrayList.isEmpty()) {
            noQuakesTextView.setVisibility(View.VISIBLE);
            quakesRV.setVisibility(View.GONE);
        } else {
            // If the help text is still visible, go in this if.
            if (noQuakesTextView.getVisibility() == View.VISIBLE) {
                noQuakesTextView.setVisibility(View.GONE);
                quakesRV.setVisibility(View.VISIBLE);
            }
        }

    }

    // Refreshes the items showing the quake with the given id.
    public void updateQuakeList(String quakeID) {

        // Every listed row with this id is redrawn. Ids that are not listed are ignored. Before
        // initViewsSetListeners nothing is listed, and the first load reads the stored pin.
        if (quakesArrayList == null) {
            return;
        }
        for (int i = 0; i < quakesArrayList.size(); i++) {

            if (quakesArrayList.get(i).getId().equals(quakeID)) {

                quakeAdapter.notifyItemChanged(i);

            }
        }

    }
}
