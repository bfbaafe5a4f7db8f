/*
 * Downloads an earthquake feed, stores any quakes not yet in the default Realm, and broadcasts the
 * outcome locally. The caller chooses a task type. A refresh picks an hour or day feed depending
 * on when quakes were last refreshed. Database initialisation picks a week or month feed, or skips
 * fetching entirely if the database was filled recently. Both timestamps live in a private
 * SharedPreferences file and are written only after a feed has been parsed and stored. Each new
 * quake is saved with a colour string chosen from its magnitude.
 */
package com.cyvilor.earthquakeapp.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.cyvilor.earthquakeapp.QuakeModel;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class QuakesFetcher extends IntentService {

    /**
     * Action of the reply broadcast; SERVICE_RESULT_CODE carries RESULT_OK or RESULT_CANCELED, and
     * SERVICE_ERROR_MESSAGE is set only on failure.
     */
    public static final String ACTION = "com.cyvilor.earthquakeapp.service.QuakesFetcherIntentService";
    public static final String SERVICE_RESULT_CODE = "SERVICE_RESULT_CODE";
    public static final String SERVICE_ERROR_MESSAGE = "SERVICE_ERROR_MESSAGE";
    public static final String SERVICE_TASK_TYPE = "SERVICE_TASK_TYPE";
    /**
     * Values for the SERVICE_TASK_TYPE extra; an intent without that extra is treated as a
     * refresh.
     */
    public static final int FETCH_QUAKES_FOR_DB_INIT = 0;
    public static final int FETCH_QUAKES_FOR_REFRESH = 1;

    private final String TAG = QuakesFetcher.class.getSimpleName();

    /**
     * Set at the start of each onHandleIntent and read by the helper methods below, so those
     * helpers depend on it having run first.
     */
    Intent notifyIntent;
    SharedPreferences eventsTrackPreferences;
    Context appContext;
    String colorRed;
    String colorBlue;
    String colorGreen;
    String colorPurple;
    String colorYellow;

    public QuakesFetcher() {
        super("QUAKES_FETCHER_INTENT_SERVICE");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "Started");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        appContext = getApplicationContext();

        eventsTrackPreferences = getSharedPreferences(
                getString(R.string.events_track_preferences_file), MODE_PRIVATE);

        notifyIntent = new Intent(ACTION);

        // Each colour int is ARGB, and Integer.toHexString drops leading zeros, so an opaque
        // colour gives "#" plus eight hex digits with the alpha byte first.
        colorRed = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.red));
        colorBlue = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.blue));
        colorGreen = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.green));
        colorPurple = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.purple));
        colorYellow = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.yellow));

        int taskType = intent.getIntExtra(SERVICE_TASK_TYPE, FETCH_QUAKES_FOR_REFRESH);
        // getFeedURL may return null, in which case fetchQuakes does nothing and the broadcast
        // goes out with no result code.
        fetchQuakes(getFeedURL(taskType), taskType);

        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroyed");
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Blocks the worker thread until the check command exits; only exit status 0 counts as online.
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

    /**
     * Chooses the feed by the age of the matching timestamp in milliseconds. A timestamp never
     * written reads as 0, which is older than every threshold. For a refresh, an update 30 minutes
     * ago falls within 3,600,000 ms, so the hour feed is used; one from yesterday gets the day
     * feed.
     */
    private String getFeedURL(int taskType) {

        long timeNow = System.currentTimeMillis();
        long lastUpdated;
        String feedUrl;

        if (taskType == FETCH_QUAKES_FOR_REFRESH) {

            lastUpdated = eventsTrackPreferences.getLong(Constant.EVENT_QUAKES_LAST_UPDATED, 0);

            if (lastUpdated >= (timeNow - 3600000L)) {
                feedUrl = getString(R.string.quakes_feed_hour_url);
            } else {
                feedUrl = getString(R.string.quakes_feed_day_url);
            }

        } else {

            lastUpdated = eventsTrackPreferences.getLong(Constant.EVENT_DB_LAST_UPDATED, 0);

            // 3.024E08 is a double, so this comparison is done in floating point; it equals
            // 302,400,000 ms, three and a half days. A database filled two days ago returns null
            // and skips the download. One filled five days ago gets the week feed (604,800,000
            // ms), and one filled ten days ago or never gets the month feed.
            if (lastUpdated >= timeNow - 3.024E08) {
                feedUrl = null;
            } else if (lastUpdated >= timeNow - 604800000L) {
                feedUrl = getString(R.string.quakes_feed_week_url);
            } else  {
                feedUrl = getString(R.string.quakes_feed_month_url);
            }
        }

        return feedUrl;
    }

    private void fetchQuakes(String feedURL, int taskType) {

        // A null feed URL means no fetch was needed, so no extras are added at all.
        if (feedURL != null) {

            if (!isNetworkAvailable()) {
                String error = "Network unavailable!";
                Log.e(TAG, error);
                notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, error);
            } else if (!isOnline()) {
                String error = "Device is offline!";
                Log.e(TAG, error);
                notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, error);
            } else {

                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(feedURL);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    int responseCode = urlConnection.getResponseCode();
                    Log.d(TAG, String.format("URL: %s \nResponse code: %d", feedURL, responseCode));

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // LoganSquare maps the response stream straight into QuakeModel without
                        // building an intermediate string.
                        QuakeModel quakeModel = LoganSquare.parse(urlConnection.getInputStream(),
                                QuakeModel.class);

                        addQuakesToRealm(quakeModel);

                        // Timestamps are written only after parsing and storing succeeded. After a
                        // failed fetch, the next call therefore chooses the same feed or a wider
                        // one.
                        long timeNow = System.currentTimeMillis();

                        if (taskType == FETCH_QUAKES_FOR_REFRESH) {
                            eventsTrackPreferences.edit()
                                    .putLong(Constant.EVENT_QUAKES_LAST_UPDATED, timeNow).apply();
                            Log.d(TAG, "EVENT_QUAKES_LAST_UPDATED updated: " + timeNow);
                        } else {
                            eventsTrackPreferences.edit()
                                    .putLong(Constant.EVENT_DB_LAST_UPDATED, timeNow).apply();
                            Log.d(TAG, "EVENT_DB_LAST_UPDATED updated: " + timeNow);
                        }

                        notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_OK);
                    } else {
                        notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                        notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, "Network error!");
                    }

                } catch (IOException ioException) {
                    // Any IOException, including one thrown while reading or parsing the stream,
                    // is reported as a network error, and no timestamp is written.
                    Log.e(TAG, Log.getStackTraceString(ioException));
                    notifyIntent.putExtra(SERVICE_RESULT_CODE, Activity.RESULT_CANCELED);
                    notifyIntent.putExtra(SERVICE_ERROR_MESSAGE, "Network error!");
                } finally {
                    // Disconnecting also closes the response stream.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Opens one Realm instance for the whole feed and walks every feature, inserting only those
     * whose id is not already stored. Refetching an overlapping feed therefore adds only the new
     * quakes. Existing records, including any nearby cities saved on them, are left untouched.
     */
    private void addQuakesToRealm(QuakeModel quakeModel) {

        Realm quakeRealm = Realm.getDefaultInstance();

        for (QuakeModel.Features feature : quakeModel.features) {

            RealmQuakeObject realmQuakeObject = new RealmQuakeObject(
                    feature.id,
                    feature.properties.place,
                    feature.properties.mag,
                    feature.geometry.coordinates[0],
                    feature.geometry.coordinates[1],
                    feature.properties.url,
                    feature.properties.title,
                    feature.properties.detail,
                    getQuakeColor(feature.properties.mag),
                    feature.properties.time);

            //Check if Quake object already exists
            RealmResults<RealmQuakeObject> realmResults = quakeRealm.where(RealmQuakeObject.class)
                    .equalTo("id", feature.id)
                    .findAll();

            // Each insert runs in its own transaction; a primary-key clash is logged and the loop
            // moves on to the next feature.
            if (realmResults.size() == 0) {
                try {
                    quakeRealm.beginTransaction();
                    quakeRealm.copyToRealm(realmQuakeObject);
                    quakeRealm.commitTransaction();
                } catch (RealmPrimaryKeyConstraintException rpkce) {
                    Log.e(TAG, Log.getStackTraceString(rpkce));
                }
                Log.d(TAG, "Quake added to realm ID: " + feature.id);
            }
        }

        quakeRealm.close();
    }

    /**
     * Thresholds are checked from the lowest up: below 1.5 green, below 2.5 blue, below 3.5
     * purple, below 4.5 yellow, otherwise red. For example, 3.0 passes 1.5 and 2.5 but not 3.5,
     * giving purple. The colour fields are filled in onHandleIntent, so before that this returns
     * null.
     */
    public String getQuakeColor(double mag) {
        if (mag >= 1.5) {
            if (mag >= 2.5) {
                if (mag >= 3.5) {
                    if (mag >= 4.5) {
                        return colorRed;
                    } else {
                        return colorYellow;
                    }
                } else {
                    return colorPurple;
                }
            } else {
                return colorBlue;
            }
        } else {
            return colorGreen;
        }
    }
}
