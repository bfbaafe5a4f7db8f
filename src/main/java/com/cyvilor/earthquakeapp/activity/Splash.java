package com.cyvilor.earthquakeapp.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.billing_helper.IabHelper;
import com.cyvilor.earthquakeapp.billing_helper.IabResult;
import com.cyvilor.earthquakeapp.billing_helper.Inventory;
import com.cyvilor.earthquakeapp.service.QuakesFetcher;
import com.cyvilor.earthquakeapp.utility.Constant;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

/**
 * Startup runs as a chain of callbacks. Billing setup comes first, then the purchase query, then
 * the location client connects, then the location is read. After that the fetcher service is
 * started, or Home is opened directly. The activity finishes only when the fetcher broadcasts
 * back, or when the fetcher is found already running.
 */
public class Splash extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = Splash.class.getSimpleName();
    IabHelper inAppBillingHelper; // In-App Billing
    GoogleApiClient mGoogleApiClient;
    BroadcastReceiver quakesFetchedReceiver;
    Context appContext;
    Resources resources;
    App app;
    SharedPreferences sharedPreferences; //Default shared preferences
    SharedPreferences eventsTrackPreferences;
    boolean appStillRunning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init(); //Init variables, location client, in-app billing and fetch receiver
        //Register broadcast receiver to listen for quakeFetchIntentService changes
        IntentFilter intentFilter = new IntentFilter(QuakesFetcher.ACTION);
        // The receiver stays registered until onDestroy, so a fetch that ends while the splash is
        // paused still opens Home. It is created in init(), so it is non-null here.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(quakesFetchedReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() { //Called before activity dies
        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(quakesFetchedReceiver);
        mGoogleApiClient.disconnect();
        super.onDestroy();
        appStillRunning = false;
        if(inAppBillingHelper != null) {
            try {
                inAppBillingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException exception) {
                Log.e(TAG, Log.getStackTraceString(exception));
            }
        }
        inAppBillingHelper = null;
    }

    private void init() {
        appContext = getApplicationContext();
        resources = getResources();
        app = App.getAppInstance();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        eventsTrackPreferences = getSharedPreferences(getString(R.string.events_track_preferences_file), Context.MODE_PRIVATE);

        if(mGoogleApiClient == null) { //Build location client
            mGoogleApiClient = new GoogleApiClient.Builder(this).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).addApi(LocationServices.API).
                    build();
        }

        // The location client is connected only after billing setup reports back. On success that
        // happens in the inventory callback, on failure in the else branch below. So billing must
        // finish before any location or fetch work starts.
        inAppBillingHelper = new IabHelper(appContext, getString(R.string.base64_billing_license_public_key)); //Init in app billing

        inAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "In-app billing setup successfully");
                    queryPurchasedItem(); // Setup successful. Query inventory to check which items are purchased
                } else {
                    Log.e(TAG, "Error while setting up in-app billing: " + result);
                    mGoogleApiClient.connect(); //Billing setup failed. Connect to location services anyway
                }
            }
        });

        //Receiver to listen for notifications from fetcher service
        quakesFetchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing result code is treated as success. Any other code shows the error
                // message, but the flow still continues to Home.
                int resultCode = intent.getIntExtra(QuakesFetcher.SERVICE_RESULT_CODE, Activity.RESULT_OK);
                if(resultCode != Activity.RESULT_OK) { //Error occurred while fetching
                    Toast.makeText(appContext, intent.getStringExtra(QuakesFetcher.SERVICE_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                }
                //Start Home activity after fetching quakes
                startActivity(new Intent(appContext, Home.class));
                finish();
            }
        };
    }

    private void queryPurchasedItem() {
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Purchased items queried successfully");
                    boolean adsRemovedPurchased = inv.hasPurchase(getString(R.string.sku_ads_remover_id));
                    // The flag is written as both true and false, so a purchase no longer in the
                    // inventory clears it. On a failed query the previously stored value is kept.
                    sharedPreferences.edit().putBoolean(getString(R.string.pref_key_ads_remover), adsRemovedPurchased).apply();
                } else {
                    Log.e(TAG, "Error while querying purchased items: " + result);
                }
                // Connects whatever the query outcome was, so the splash can always move on.
                mGoogleApiClient.connect();
            }
        };
        try {
            inAppBillingHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException exception) {
            Log.e(TAG, Log.getStackTraceString(exception));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        getUserLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "Connection to GoogleApiClient suspended.");
        // Suspension and failure also fall through to reading the location, so startup is not
        // stalled by Play Services.
        getUserLocation();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Connection to GoogleApiClient failed! " + connectionResult.getErrorMessage());
        Toast.makeText(this, "Connection to Google Play Services failed. Please install/update the Play Services", Toast.LENGTH_LONG).show();
        getUserLocation();
    }

    public void getUserLocation() {
        //Check for Location Permission (Marshmallow onwards)
        if (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // getLastLocation returns null when no fix is cached, and may be asked only while the
            // client is connected. Otherwise the fetch proceeds without a user location.
            app.setUserLocation(mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null);

            if(app.getUserLocation() == null) {
                Toast.makeText(appContext, "Couldn't find your location.", Toast.LENGTH_LONG).show();
            }
            startFetcherService();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)) {
            Toast.makeText(appContext, "Need location permission to calculate distance between you and quakes.", Toast.LENGTH_LONG).show();
            startFetcherService();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_COARSE_LOCATION }, Constant.REQ_LOCATION_PERMISSION);
        }
    }

    private void startFetcherService() {
        //First check if QuakesFetcher Service is running
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services. The match uses contains on the class
        // name, not equality.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().contains(QuakesFetcher.class.getName())) {
                serviceRunning = true;
                break;
            }
        }
        // Starting the service again is avoided. Only a newly started fetch will broadcast back to
        // quakesFetchedReceiver.
        if(!serviceRunning) { //Don't start if it is already running
            //start QuakesFetcher Service to fetch basic quake data
            Intent fetcherServiceIntent = new Intent(appContext, QuakesFetcher.class);
            startService(fetcherServiceIntent);
        } else {
            //Quakes are already being fetched. Start home screen only
            startActivity(new Intent(appContext, Home.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Received permission result for getting location.
        if (requestCode == Constant.REQ_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted.
            getUserLocation();
        } else {
            //Permission not granted
            Toast.makeText(appContext, "Couldn't access your location. Check app's permissions in settings.", Toast.LENGTH_LONG).show();
            startFetcherService();
        }
    }
}
