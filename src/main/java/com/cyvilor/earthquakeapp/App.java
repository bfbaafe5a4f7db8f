package com.cyvilor.earthquakeapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

/**
 *	Provides context throughout the application and provides certain global values as needed.
 */
public class App extends Application {

	private static final String TAG = App.class.getSimpleName();
	/**
	 * Set in onCreate, so it is null until the Application has been created.
	 */
	static App appInstance;
	Location userLocation;
	Typeface mainTypeface;
	private int appLaunchCount;
	SharedPreferences eventsTrackPreferences;

	public static App getAppInstance() {
		return appInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appInstance = this;

		// Initializing Realm database
		try {
			Realm.init(this);
			// Opening the default Realm here makes a schema mismatch throw during startup, where
			// the catch below can handle it.
			Realm.getDefaultInstance().close();
		} catch (RealmMigrationNeededException e) {
			// database schema changed, so the old database is deleted
			Log.e(TAG, "Realm migration needed");
			RealmConfiguration config = new RealmConfiguration.Builder()
					.deleteRealmIfMigrationNeeded()
					.build();
			// This config is used only to find and delete the default Realm file, so all stored
			// records are lost before Realm is set up again.
			Realm.deleteRealm(config);
			Realm.init(this);
		}

		// Setting up Fabric for Crashlytics Analytics
		Crashlytics crashlyticsKit = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder().disabled(false).build())
				.build();
		Fabric.with(this, crashlyticsKit);

		// Initializing preference file for event tracking
		eventsTrackPreferences = getSharedPreferences(
				getString(R.string.events_track_preferences_file), MODE_PRIVATE);

		// Initializing main typeface
		mainTypeface = Typeface.createFromAsset(getAssets(), "fonts/Berlin_Sans_FB_Demi_Bold.ttf");

		// Using preferences to track no of times app has been launched
		appLaunchCount = eventsTrackPreferences.getInt(Constant.EVENT_APP_LAUNCHED_COUNT, 0);
		// The count goes up once per process start, not once per activity opening. The first run
		// stores 1.
		appLaunchCount++;
		eventsTrackPreferences.edit().putInt(Constant.EVENT_APP_LAUNCHED_COUNT, appLaunchCount).apply();

		// Handling data when updated or changed with new version of app launch
		if (eventsTrackPreferences.getInt(Constant.EVENT_APP_VERSION_CODE, -1) != 18) {
			onAppVersionChanged();
		}

		// Initializing Mobile Ads
		MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
	}

	/**
	 * Handles a change of the stored app version code.
	 * Clears all the user settings, with storage of last database
	 * update time as 0 and of the current version code
	 */
	private void onAppVersionChanged() {
		Log.d(TAG, "onAppVersionChanged() called");
		// Wipes every user setting in the default preferences, not just the changed ones. The last
		// database update time is stored as 0.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
		eventsTrackPreferences.edit().putLong(Constant.EVENT_DB_LAST_UPDATED, 0).apply();
		eventsTrackPreferences.edit().putInt(Constant.EVENT_APP_VERSION_CODE, 18).apply();
	}

	public Location getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(Location loc) {
		userLocation = loc;
	}

	/**
	 * Returns no of times app has been launched/opened.
	 * Helpful in dialogs that need to be prompted at an interval,
	 * like for inviting to rate app or shared app etc.
	 *
	 * @return int
	 */
	public int getAppLaunchCount() {
		return appLaunchCount;
	}

	public Typeface getMainTypeface() {
		return mainTypeface;
	}
}
