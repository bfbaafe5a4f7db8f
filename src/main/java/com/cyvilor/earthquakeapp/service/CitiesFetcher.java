/*
 * Looks up the towns near one earthquake and reports them back to the app through a local
 * broadcast. Each intent carries a quake id and a details URL; onHandleIntent stores both in
 * fields and builds the reply intent. fetchCities then fills that intent with a result code and
 * either a city list or an error message before it is sent. The work takes two HTTP GETs in order:
 * the details document yields the address of a cities document, whose names are joined into one
 * string, broadcast, and saved on the matching quake record in the default Realm. Connectivity is
 * checked before any request is made.
 */
package com.cyvilor.earthquakeapp.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesFetcher extends IntentService {

    /**
     * Action string of the reply broadcast; receivers registered with LocalBroadcastManager must
     * filter on it to get the result extras below.
     */
    public static final String ACTION = "com.cyvilor.earthquakeapp.service.CitiesFetcher";
    public static final String SERVICE_RESULT_CODE = "SERVICE_RESULT_CODE";
    public static final String SERVICE_ERROR_MESSAGE = "SERVICE_ERROR_MESSAGE";
    public static final String SERVICE_RESULT = "SERVICE_RESULT";

    private static final String TAG = CitiesFetcher.class.getSimpleName();

    /**
     * Per-request state shared between onHandleIntent and fetchCities; IntentService handles one
     * intent at a time on its worker thread, so each new intent overwrites these before they are
     * used.
     */
    Intent notifyIntent;
    String quakeId;
    String quakeDetailsUrl;
    String citiesUrl;

    public CitiesFetcher() {
        super("CITIES_FETCHER_INTENT_SERVICE");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        quakeId = intent.getStringExtra(RealmQuakeObject.QUAKE_ID);
        quakeDetailsUrl = intent.getStringExtra(RealmQuakeObject.QUAKE_DETAILS_URL);

        // A fresh reply intent for each request, so extras from an earlier quake never reach this
        // one's broadcast.
        notifyIntent = new Intent(ACTION);

        fetchCities();

        // Reached on every path out of fetchCities, including the early return when the details
        // JSON has no cities link, so the listener gets a reply each time.
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }

    /**
     * False when there is no active network at all (getActiveNetworkInfo returns null) and also
     * when it is neither connected nor connecting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs the command held in the online_check_command string resource as a separate process and
     * blocks until it exits. Exit status 0 counts as online; any other status, a failure to start,
     * or an interrupt while waiting counts as offline.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(getString(R.string.online_check_command));
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void fetchCities() {

        // The cheap system check runs first, so the blocking process in isOnline starts only when
        // some network is reported.
        if (!isNetworkAvailable()) {
            String error = "Network unavailable!";
            Log.d(TAG, error);
            notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
            notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, error);
        } else if (!isOnline()) {
            String error = "Device is offline!";
            Log.d(TAG, error);
            notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
            notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, error);
        } else {

            // Both are declared outside the try so the finally block can disconnect whichever ones
            // were opened.
            HttpURLConnection urlConnection = null, citiesURLConnection = null;
            try {
                URL url = new URL(quakeDetailsUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();

                Log.d(TAG, String.format("Quake ID: %s \nDetails URL: %s \nResponse code: %d",
                        quakeId, quakeDetailsUrl, responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    StringBuilder builder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String temp;
                    // readLine drops line breaks, so the body is joined into one line; JSON
                    // whitespace does not matter, so parsing is unaffected.
                    while ((temp = bufferedReader.readLine()) != null) {
                        builder.append(temp);
                    }

                    JSONObject detailsResponse;

                    try {
                        detailsResponse = new JSONObject(builder.toString());
                        // Follows properties.products, takes the first entry of the nearby-cities
                        // array, and reads the url of its nearby-cities.json content. A missing
                        // key, an empty array or a non-string url throws JSONException.
                        citiesUrl = detailsResponse
                                .getJSONObject("properties")
                                .getJSONObject("products")
                                .getJSONArray("nearby-cities")
                                .getJSONObject(0)
                                .getJSONObject("contents")
                                .getJSONObject("nearby-cities.json")
                                .getString("url");
                    } catch (JSONException jsone) {
                        // A quake whose details have no nearby-cities product is reported as a
                        // success with the literal text None rather than as an error, and nothing
                        // is written to Realm.
                        notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_OK);
                        notifyIntent.putExtra(SERVICE_RESULT, "None");
                        return;
                    }

                    citiesURLConnection = (HttpURLConnection) new URL(citiesUrl).openConnection();
                    responseCode = citiesURLConnection.getResponseCode();

                    Log.d(TAG, String.format("Quake ID: %s \nCities URL: %s \nResponse code: %d",
                            quakeId, citiesUrl, responseCode));

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        builder = new StringBuilder();
                        bufferedReader = new BufferedReader(
                                new InputStreamReader(citiesURLConnection.getInputStream()));
                        while ((temp = bufferedReader.readLine()) != null) {
                            builder.append(temp);
                        }

                        // The cities document must be a top-level JSON array of objects, each with
                        // a name. A parse failure here falls through to the outer catch and is
                        // reported as a network error.
                        JSONArray citiesResponse = new JSONArray(builder.toString());

                        int numberOfCities = citiesResponse.length();
                        StringBuilder citiesList = new StringBuilder();

                        // Each name is followed by a newline, so names A and B give "A\nB\n". An
                        // empty array gives an empty string, which is still reported as success
                        // and stored.
                        for (int i = 0; i < numberOfCities; i++) {
                            JSONObject city = citiesResponse.getJSONObject(i);
                            citiesList.append(city.getString("name")).append("\n");
                        }

                        notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_OK);
                        notifyIntent.putExtra(SERVICE_RESULT, citiesList.toString());

                        // The list is saved on the quake with the matching id so it can be shown
                        // later without fetching again. The change sits inside a transaction
                        // because Realm requires one for writes to managed objects.
                        Realm realm = Realm.getDefaultInstance();
                        RealmQuakeObject realmQuakeObject = realm.where(RealmQuakeObject.class)
                                .equalTo("id", quakeId)
                                .findFirst();

                        realm.beginTransaction();
                        realmQuakeObject.setNearbyCities(citiesList.toString());
                        realm.commitTransaction();
                        realm.close();

                        Log.d(TAG, String.format("Quake ID: %s\nCities saved in realm: %s",
                                quakeId, citiesList.toString()));

                    } else {
                        // Both non-200 cases report the same generic message; the status code goes
                        // only to the log.
                        Log.e(TAG, String.format("Cities response code: %d", responseCode));
                        notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                        notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, "Network error!");
                    }

                } else {
                    Log.e(TAG, String.format("Details response code: %d", responseCode));
                    notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                    notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, "Network error!");
                }

            } catch (IOException | JSONException e) {
                // Covers malformed URLs, connection failures and JSON parse errors from the cities
                // document alike.
                Log.e(TAG, Log.getStackTraceString(e));
                notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, "Network error!");
            } finally {
                // Disconnecting also closes each response stream, on every path out of the try.
                if (urlConnection != null) urlConnection.disconnect();
                if (citiesURLConnection != null) citiesURLConnection.disconnect();
            }
        }
    }
}
