package com.cyvilor.earthquakeapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.service.CitiesFetcher;
import com.cyvilor.earthquakeapp.utility.AdFailedException;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Realm;

import java.util.Locale;

/**
 * The Activity that shows details of a single quake.<br>
 *
 * Details include - <br>
 * <b>1.</b>	Magnitude <br>
 * <b>2.</b>	Location of Quake <br>
 * <b>3.</b>	Time and Date of Quake <br>
 * <b>4.</b>	Latitude and Longitude <br>
 * <b>5.</b>	Distance of the Quake from User location (if this data is known) <br>
 * <b>6.</b>	Nearby cities <br>
 * <b>7.</b>	Shows a Map, with location of the Quake marked on it. <br>
 * <b>8.</b>	Can share the details of the Quake<br>
 * <b>9.</b>	Can pin a Quake<br>
 */
public class QuakeDetails extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * TAG for logging.
     */
    private static final String TAG = QuakeDetails.class.getSimpleName();

    /**
     * The shared preferences for the application.
     */
    SharedPreferences sharedPreferences;

    /**
     * The preferences that keep track of various events in the application.
     */
    SharedPreferences eventsTrackPreferences;

    /**
     * An App instance.
     */
    App app;

    /**
     * The Quake that this activity will show the details of.
     */
    RealmQuakeObject quake;

    /**
     * The Google Map object.
     */
    GoogleMap mMap;

    /**
     * The intent that will store the result to send back to the calling activity.
     */
    Intent activityResultIntent;

    /**
     * CoordinatorLayout of the activity layout, used for showing snackbars.
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * The LinearLayout that contains most details of the quake.
     */
    LinearLayout appDetailsCardHeader;

    /**
     * The AppBarLayout present in CoordinatorLayout.
     */
    AppBarLayout appBarLayout;

    /**
     * The application context.
     */
    Context appContext;

    /**
     * A snackbar for grant location from settings.
     */
    Snackbar locationSnackbar;

    /**
     * A snackbar for nearby cities fetch error.
     */
    Snackbar citiesSnackbar;

    /**
     * A Google Api Client instance.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * The interstitial Ad for this Activity.
     */
    InterstitialAd interstitialAd;

    /**
     * Combined number of opens of various activities. Used for showing interstitial ad.
     */
    int activitiesOpenCount;

    /**
     * Realm instance for handling quake object.
     */
    Realm realm;

    /**
     * The custom service receiver that gets data from the service after fetching.
     */
    BroadcastReceiver citiesFetchedReceiver;

    /**
     * A Fabric Event instance that will log content type when user clicks to share a quake.
     */
    ShareEvent fabricShareEvent;

    /**
     * The bannerAd.
     */
    com.google.android.gms.ads.AdView bannerAd;

    /* Define Views*/

    /**
     * The TextView that displays the text for Nearby cities.<br>
     * Will be set to Visible when cities are fetched.
     */
    TextView citiesText;

    /**
     * The TextView that displays the text for magnitude.
     */
    TextView quakeMag;

    /**
     * The TextView that displays the location(place)of quake.
     */
    TextView quakePlace;

    /**
     * The TextView that displays the date and time of quake.
     */
    TextView quakeDateTime;

    /**
     * The TextView that displays the latitude of quake.
     */
    TextView quakeLat;

    /**
     * The TextView that displays the longitude of quake.
     */
    TextView quakeLong;

    /**
     * The TextView that displays the distance from user location of quake.
     */
    TextView quakeDistance;

    /**
     * The ImageView that finishes this Activity.
     */
    ImageView clearButton;

    /**
     * The ImageView that emulates a Share button, can share the information about the quake.
     */
    ImageView shareButton;

    /**
     * The FloatingActionButton that allows user to store quake, so that it can be retrieved later.
     */
    FloatingActionButton pinFAB;

    /**
     * The ProgressBar shown while cities are being fetched.
     */
    ProgressBar citiesProgress;

    /**
     * The AppCompatButton that loads the quake url in browser.
     */
    AppCompatButton browserButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quake_details);
        // init must run before initViews, because initViews reads app for the typeface and the
        // retry action reads quake.
        init();     //Initialize various fields.
        initViews(); //Set Views to Java Components
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // setValues runs after onCreate has bound every view and loaded the quake.
        setValues();    //Set various values for the Views

        // Only this activity's counter is incremented and stored here. The map and search counters
        // are only read, so activitiesOpenCount is the combined total including this open, e.g. 4
        // + 3 + 3 = 10.
        int eventActivityQuakeDetailsOpenedCount = eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_QUAKE_DETAILS_OPENED, 0);
        ++eventActivityQuakeDetailsOpenedCount;
        activitiesOpenCount = eventActivityQuakeDetailsOpenedCount + eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_MAP_OPENED, 0) + eventsTrackPreferences.getInt(Constant.EVENT_ACTIVITY_SEARCH_OPENED, 0);
        // The count is incremented before the modulo test, so with a threshold of 5 the share
        // dialog appears on the 5th, 10th, 15th open and never on the first.
        eventsTrackPreferences.edit().putInt(Constant.EVENT_ACTIVITY_QUAKE_DETAILS_OPENED, eventActivityQuakeDetailsOpenedCount).apply();

        //Show a Dialog that allows user to Share a quake.
        if (eventActivityQuakeDetailsOpenedCount % getResources().getInteger(R.integer.share_quake_dialog_launch_threshold) == 0 && eventsTrackPreferences.getBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_QUAKE, true)) {
            showShareQuakeDialog();
        }

        //Load adds to bannerAd and interstitialAd, check if user blocked ads or not before loading them.
        if (!sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover), false)) {
            loadAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GoogleApiClient.connect() is asynchronous, so on the first resume the client is usually
        // not connected yet. The initial distance comes from the cached location in setValues, and
        // later resumes refresh it here.
        if (mGoogleApiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Stores the fix globally so setValues and loadAds can use it. getLastLocation may
                // return null, which the next check handles.
                app.setUserLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                if (app.getUserLocation() != null) {
                    // The copy takes the user location, then its coordinates are overwritten with
                    // the quake's, so distanceTo measures user-to-quake in meters.
                    Location temploc = new Location(app.getUserLocation());
                    temploc.setLatitude(quake.getLatitude());
                    temploc.setLongitude(quake.getLongitude());

                    //Get distance from user's location to quake location in meters
                    quake.setDistance(app.getUserLocation().distanceTo(temploc));

                    //Show the distance in the chosen unit.
                    if (sharedPreferences.getString(getString(R.string.pref_key_distance_unit), "mi").equals("mi")) {
                        // 0.000621371 miles per meter, e.g. 10000 m shows "6.21 Miles" and, in the
                        // other branch, "10.00 Kilometers".
                        quakeDistance.setText(String.format(Locale.ENGLISH, "%.2f Miles", quake.getDistance() * 0.000621371));
                    } else {
                        quakeDistance.setText(String.format(Locale.ENGLISH, "%.2f Kilometers", quake.getDistance() / 1000));
                    }
                }
            }
        }

        //Register receiver for the service's local broadcast.
        IntentFilter citiesIntentFilter = new IntentFilter(CitiesFetcher.ACTION);
        // The receiver is live only between onResume and onPause. A cities result broadcast while
        // paused is not delivered to this activity.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(citiesFetchedReceiver, citiesIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(citiesFetchedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();

        //Close the realm instance.
        if (!realm.isClosed()) {
            realm.close();
        }

        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // The interstitial is shown as the activity is being destroyed, and only if it
                // finished loading before then.
                interstitialAd.show();
            }
        }
    }

    /**
     * Initializes the fields that will be used throughout the activity life cycle.
     */
    private void init() {
        appContext = getApplicationContext();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        eventsTrackPreferences = getSharedPreferences(getString(R.string.events_track_preferences_file), MODE_PRIVATE);

        realm = Realm.getDefaultInstance();    //Instance of realm for reads/writes.
        app = App.getAppInstance();     //Instance of App, for global values

        //Get the Quake from realm, using its ID.
        quake = realm.where(RealmQuakeObject.class).equalTo("id", getIntent().getStringExtra(Constant.QUAKE_ID)).findFirst();

        // The client is null for a new instance, so it is built once per activity creation and
        // disconnected in onDestroy.
        if (mGoogleApiClient == null) {     //If the Google Api Client is null, create a new instance to track user's location.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();     //Connect to Google Api Service.

        fabricShareEvent = new ShareEvent();
        fabricShareEvent.putContentType(Constant.FABRIC_EVENT_SHARE_CONTENT_TYPE_QUAKE);

        citiesFetchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                citiesProgress.setVisibility(View.GONE);
                // The fetcher signals success with RESULT_OK and anything else is a failure. A
                // missing extra also reads as RESULT_OK and takes this branch.
                if (intent.getIntExtra(CitiesFetcher.SERVICE_RESULT_CODE, Activity.RESULT_OK) == Activity.RESULT_OK) {
                    citiesText.setVisibility(View.VISIBLE);
                    citiesText.setText(intent.getStringExtra(CitiesFetcher.SERVICE_RESULT));
                } else {
                    citiesSnackbar.show();
                }
            }
        };

        activityResultIntent = new Intent();
        // The default result is RES_SHOULD_NOT_REFRESH. Toggling the pin switches it to
        // RES_SHOULD_REFRESH with the quake id, and it stays so even if the pin is toggled back.
        setResult(Home.RES_SHOULD_NOT_REFRESH, activityResultIntent);
    }

    /**
     * Sets the right Java component to all the Views that will be used in this activity.
     */
    protected void initViews() {
        /*Set the map on the single_map_fragment Fragment of this Activity*/
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.single_map_fragment);
        // onMapReady is called asynchronously. It relies on quake already being loaded in init.
        mapFragment.getMapAsync(this);

        ((TextView) findViewById(R.id.quake_details_title)).setTypeface(app.getMainTypeface());

        appDetailsCardHeader = (LinearLayout) findViewById(R.id.quake_details_card_header);
        quakeMag = (TextView) findViewById(R.id.quake_details_magnitude);
        quakePlace = (TextView) findViewById(R.id.quake_details_place);
        quakeDateTime = (TextView) findViewById(R.id.quake_details_date_time);
        quakeLat = (TextView) findViewById(R.id.quake_details_latitude);
        quakeLong = (TextView) findViewById(R.id.quake_details_longitude);
        quakeDistance = (TextView) findViewById(R.id.quake_details_single_distance);
        citiesText = (TextView) findViewById(R.id.quake_details_cities_text);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.quake_details_coordinator_layout);
        citiesProgress = (ProgressBar) findViewById(R.id.quake_details_cities_progress_bar);

        clearButton = (ImageView) findViewById(R.id.quake_details_clear_button);
        shareButton = (ImageView) findViewById(R.id.quake_details_share_button);
        pinFAB = (FloatingActionButton) findViewById(R.id.quake_details_fab_pin);
        appBarLayout = (AppBarLayout) findViewById(R.id.quake_details_app_bar_layout);
        browserButton = (AppCompatButton) findViewById(R.id.quake_details_browser_button);
        bannerAd = (com.google.android.gms.ads.AdView) findViewById(R.id.quake_details_banner_ad);

        // LENGTH_INDEFINITE keeps this snackbar up until it is dismissed or its SETTINGS action is
        // used.
        locationSnackbar = Snackbar.make(coordinatorLayout, "Can't calculate distance without location permission.", Snackbar.LENGTH_INDEFINITE);
        citiesSnackbar = Snackbar.make(coordinatorLayout, "Couldn't fetch nearby cities.", Snackbar.LENGTH_SHORT);

        //Change the color of snackbar's action button
        locationSnackbar.setActionTextColor(ContextCompat.getColor(appContext, R.color.blue));
        citiesSnackbar.setActionTextColor(ContextCompat.getColor(appContext, R.color.blue));

        //Disable dragging of the AppBarLayout.
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // A fresh behavior whose drag callback always refuses stops the user from collapsing the
        // app bar by dragging it.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        appBarLayoutParams.setBehavior(behavior);

        //Set OnClickListeners.
        clearButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        pinFAB.setOnClickListener(this);
        browserButton.setOnClickListener(this);

        locationSnackbar.setAction("SETTINGS", new View.OnClickListener() {     //Set a OnClickListener for the snackbar action.
            @Override
            public void onClick(View v) {
                //If user decides to give permission, they need to grant it from Settings in the system.
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myAppSettings);
            }
        });

        citiesSnackbar.setAction("TRY AGAIN", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                citiesText.setVisibility(View.GONE);
                citiesProgress.setVisibility(View.VISIBLE);
                // Hides old text and shows the spinner before refetching, so the receiver can hide
                // the spinner again.
                startCitiesService(quake.getDetailsURL());
            }
        });
    }

    /**
     * Sets Values to the various TextViews, converting non string values to String.
     */
    private void setValues() {

        quakeMag.setText(String.valueOf(quake.getMagnitude()));
        quakePlace.setText(quake.getPlace());
        quakeDateTime.setText(quake.getDateTime());
        quakeLat.setText(String.valueOf(quake.getLatitude()));
        quakeLong.setText(String.valueOf(quake.getLongitude()));

        // Color.parseColor throws IllegalArgumentException unless the stored color is a "#RRGGBB"
        // or "#AARRGGBB" string or a named color.
        int quakeColor = Color.parseColor(quake.getColor());
        appDetailsCardHeader.setBackgroundColor(quakeColor);
        browserButton.setBackgroundColor(quakeColor);

        // Replaces the raw date text with a relative one, e.g. "5 hours ago" within a day and a
        // date beyond that. The share text reads getDateTime, so it carries this form.
        quake.setDateTime(
                DateUtils.getRelativeDateTimeString(appContext, quake.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString());
        quakeDateTime.setText(quake.getDateTime());

        /*If user's location is available, get distance, otherwise assign -1 to it */
        if (app.getUserLocation() != null) {
            Location temploc = new Location(app.getUserLocation());
            temploc.setLatitude(quake.getLatitude());
            temploc.setLongitude(quake.getLongitude());

            quake.setDistance(app.getUserLocation().distanceTo(temploc));
        } else {
            // -1 marks an unknown distance and is tested just below.
            quake.setDistance(-1);
        }

        /*If user's location is unavailable, quakeDistance will show "Unknown" */
        if (quake.getDistance() == -1) {
            quakeDistance.setText("Unknown");
            // The settings snackbar appears only when permission is missing. With permission
            // granted but no location fix, the distance just reads "Unknown".
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationSnackbar.show();
            }
        } else {
            String distUnit = sharedPreferences.getString(getString(R.string.pref_key_distance_unit), "mi");
            if (distUnit.equals("mi")) {
                quakeDistance.setText(String.format(Locale.ENGLISH, "%.2f Miles", quake.getDistance() * 0.000621371));
            } else {
                quakeDistance.setText(String.format(Locale.ENGLISH, "%.2f Kilometers", quake.getDistance() / 1000));
            }
        }

        // INVISIBLE keeps the text's space in the layout until cities arrive, either from the
        // cache below or from the receiver.
        citiesText.setVisibility(View.INVISIBLE);
        if (quake.getPinned()) {
            pinFAB.setImageResource(R.drawable.ic_pin_blue_24px);
        } else {
            pinFAB.setImageResource(R.drawable.ic_pin_grey_24px);
        }

        String cities = quake.getNearbyCities();
        // The null check must come first. Only a non-empty cached value skips the fetch.
        if (cities != null && !cities.isEmpty()) {     //Check if String is empty
            citiesText.setVisibility(View.VISIBLE);
            citiesText.setText(cities);
            citiesProgress.setVisibility(View.GONE);
        } else {
            // With no cached cities, the result arrives later through citiesFetchedReceiver.
            startCitiesService(quake.getDetailsURL()); //Try fetching cities
        }
    }

    /**
     * Loads banner and interstitial ads.
     */
    private void loadAds() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();     //The adRequestBuilder for both Ad types.

        // Passes the quake page URL so ads can be matched to the content.
        adRequestBuilder.setContentUrl(quake.getUrl());

        if (app.getUserLocation() != null) {
            adRequestBuilder.setLocation(app.getUserLocation());
        }

        // The same builder is built again for the interstitial, so both requests carry the same
        // content URL and location.
        AdRequest bannerAdRequest = adRequestBuilder.build();     //Build the banner ad request
        bannerAd.loadAd(bannerAdRequest);                                       //Load banner with ad request

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                bannerAd.setVisibility(View.GONE);
                try {
                    // The exception is thrown and caught at once only to log a stack trace with
                    // the error code. Nothing propagates.
                    throw new AdFailedException("Ads failed to load with error code: " + errorCode);
                } catch (AdFailedException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        });

        // With a threshold of 10, the interstitial is requested only when the combined count is
        // 10, 20, 30. Otherwise interstitialAd stays null, which is why onDestroy checks it.
        if (activitiesOpenCount % getResources().getInteger(R.integer.interstitial_ad_threshold) == 0) {       //Interstitial ad is loaded when the open count reaches the threshold.
            interstitialAd = new InterstitialAd(appContext);        //Create interstitial ad with the application context.
            interstitialAd.setAdUnitId(getString(R.string.ad_mob_quake_details_interstitial_unit_id));       //Set ad unit Id

            AdRequest interstitialAdRequest = adRequestBuilder.build();     //Build the interstitial ad request.

            interstitialAd.loadAd(interstitialAdRequest);                           //Load interstitial ad the with ad request.

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        throw new AdFailedException("Ads failed to load with error code: " + errorCode);
                    } catch (AdFailedException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    /**
     * Shows a Dialog that asks the user to share the Quake they're viewing.
     */
    private void showShareQuakeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.share)
                .setMessage(R.string.share_quake_dialog_message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {    //Share the quake
                        // Sharing from the dialog turns the dialog off for good, as the share
                        // button also does.
                        eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_QUAKE, false).apply();
                        Answers.getInstance().logShare(fabricShareEvent);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.earthquake_alert));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s\n%s\n%s", quake.getTitle(), quake.getDateTime(), getString(R.string.via_earthquake_app), getString(R.string.app_url_short)));
                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                    }
                })
                .setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {  //Don't show the share dialog again.
                        // Records the refusal so the threshold check in onPostCreate never opens
                        // the dialog again.
                        eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_QUAKE, false).apply();
                        Toast.makeText(appContext, getString(R.string.share_quake_button_help_message), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Called when the Google Map is ready.<br>
     * This callback includes GoogleMap object so any customization of map can take place here.<br>
     *
     * @see OnMapReadyCallback
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng quakeLatLng = new LatLng(quake.getLatitude(), quake.getLongitude());

        //The map types are described by different integers assigned in Google Map, Preferences values for maptype are assigned from those values.
        mMap.setMapType(Integer.parseInt(sharedPreferences.getString(Constant.PREF_KEY_MAP_TYPE, getString(R.string.pref_default_map))));

        mMap.addMarker(new MarkerOptions().position(quakeLatLng).title(quake.getTitle()));        //Mark with Title of quake
        mMap.moveCamera(CameraUpdateFactory.newLatLng(quakeLatLng)); //Move the camera to quake location.
        // The camera jumps to the quake first, then animates to zoom 10, which is roughly city
        // level.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(quakeLatLng, 10));       //Zoom the Map to City level.
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quake_details_clear_button:       //If the clear button on Quake Details View is clicked,
                finish();
                break;

            case R.id.quake_details_share_button:
                // Any manual share also stops the periodic share dialog.
                eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_QUAKE, false).apply();
                Answers.getInstance().logShare(fabricShareEvent);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.earthquake_alert));
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s\n%s\n%s", quake.getTitle(), quake.getDateTime(), getString(R.string.via_earthquake_app), getString(R.string.app_url_short)));
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                break;

            case R.id.quake_details_fab_pin:
                switchQuakeStar();
                activityResultIntent.putExtra(Constant.QUAKE_ID, quake.getId());
                // RES_SHOULD_REFRESH with the quake id tells the caller the pin state may have
                // changed.
                setResult(Home.RES_SHOULD_REFRESH, activityResultIntent);
                break;

            case R.id.quake_details_browser_button:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(quake.getUrl()));
                startActivity(i);
                break;
        }
    }

    /**
     * Switch state of a quake on clicking the pinFAB, changes the stored quake object.
     */
    private void switchQuakeStar() {

        // Setting the pinned flag on the managed quake happens inside a Realm transaction, and the
        // icon is switched in step with it.
        boolean isStarred = quake.getPinned();
        if (isStarred) {
            realm.beginTransaction();
            quake.setPinned(false);
            pinFAB.setImageResource(R.drawable.ic_pin_grey_24px);
            realm.commitTransaction();
        } else {
            realm.beginTransaction();
            quake.setPinned(true);
            pinFAB.setImageResource(R.drawable.ic_pin_blue_24px);
            realm.commitTransaction();
        }
    }

    /**
     * Starts CitiesFetcher with the quake's id and details URL. The outcome comes back as a local
     * broadcast on the CitiesFetcher action registered in onResume.
     */
    private void startCitiesService(String url) {
        Intent getCitiesIntent = new Intent(appContext, CitiesFetcher.class);
        getCitiesIntent.putExtra(RealmQuakeObject.QUAKE_ID, quake.getId());
        getCitiesIntent.putExtra(RealmQuakeObject.QUAKE_DETAILS_URL, quake.getDetailsURL());
        startService(getCitiesIntent);
    }
}
