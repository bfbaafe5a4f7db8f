/*
 * Home is the main screen. It sets up a toolbar, a navigation drawer and a two-tab pager that
 * holds a QuakesList and a QuakesPinned fragment. A quake id from a pin click or from a Search
 * result is passed to both fragments so the two tabs stay in step. Opening the drawer rebuilds a
 * footer summary from the default preferences. On creation it may prompt to share or rate the app,
 * based on the launch count kept by App, and loads a banner ad unless the ads-remover preference
 * is set. When the activity is really finishing, not just being recreated, it starts
 * QuakesFetcher.
 */
package com.cyvilor.earthquakeapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.adapter.CustomFragmentPagerAdapter;
import com.cyvilor.earthquakeapp.adapter.QuakesRVAdapter;
import com.cyvilor.earthquakeapp.fragment.QuakesList;
import com.cyvilor.earthquakeapp.fragment.QuakesPinned;
import com.cyvilor.earthquakeapp.service.QuakesFetcher;
import com.cyvilor.earthquakeapp.utility.AdFailedException;
import com.cyvilor.earthquakeapp.utility.Constant;

import java.util.Locale;

public class Home extends AppCompatActivity implements View.OnClickListener, QuakesRVAdapter.PinClickedListener,
		DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Request and result codes shared with Search: Home starts Search with
	 * REQ_REFRESH_QUAKE_LISTS, and onActivityResult refreshes the lists only for
	 * RES_SHOULD_REFRESH.
	 */
	public final static int RES_SHOULD_REFRESH = 0;
	public final static int RES_SHOULD_NOT_REFRESH = 1;
	public final static int REQ_REFRESH_QUAKE_LISTS = 2;

	private final static String TAG = Home.class.getSimpleName();
	App app;
	/**
	 * Holds the application context from init, not the activity, so it is used for preferences,
	 * toasts and the service intent but not for dialogs, which are built with this.
	 */
	Context context;
	NavigationView navigationView;
	SharedPreferences sharedPreferences;
	SharedPreferences eventsTrackPreferences;
	DrawerLayout drawerLayout;

	TextView navInfoQuakesCount;
	TextView navInfoMagFilter;
	TextView navInfoTimeFilter;
	TextView navInfoDistanceFilter;

	QuakesList quakesListFrag;
	QuakesPinned quakesPinnedFrag;
	CustomFragmentPagerAdapter mainFragmentPagerAdapter;

	ImageView menuImage;
	ImageView searchImage;
	TextView appTitle;

	Toolbar mainToolbar;

	/**
	 * Built once in initViews and reused by both the share dialog and the drawer share item.
	 */
	Intent shareApp;
	ShareEvent fabricShareEvent;

	AdView bannerAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		// init must run before initViews, because initViews reads app, eventsTrackPreferences and
		// sharedPreferences.
		init();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When user sets ads remover in-app product ads
		// must be removed from resuming of this activity
		if (sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover), false)
				&& bannerAd != null) {
			bannerAd.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A configuration change only recreates Home, so it is no quit.
		if (isChangingConfigurations()) return;

		// When the app is about to be quit, the fetcher service
		// is started with task type FETCH_QUAKES_FOR_DB_INIT
		Intent fetchData = new Intent(context, QuakesFetcher.class);
		fetchData.putExtra(QuakesFetcher.SERVICE_TASK_TYPE, QuakesFetcher.FETCH_QUAKES_FOR_DB_INIT);
		startService(fetchData);
	}

	/**
	 * Handles initialization of classes and other required variables
	 */
	private void init() {
		context = getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Opens the same preference file by the same resource name as App, so launch counts and
		// prompt flags written there are visible here.
		eventsTrackPreferences = getSharedPreferences(
				getString(R.string.events_track_preferences_file), MODE_PRIVATE);
		app = App.getAppInstance();

		fabricShareEvent = new ShareEvent()
				.putContentType(Constant.FABRIC_EVENT_SHARE_CONTENT_TYPE_APP);
	}

	/**
	 * Initializes views and performs their appropriate operations
	 */
	private void initViews() {

		mainToolbar = (Toolbar) findViewById(R.id.home_toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);

		menuImage = (ImageView) findViewById(R.id.home_menu_image);
		searchImage = (ImageView) findViewById(R.id.home_search_image);
		appTitle = (TextView) findViewById(R.id.home_title);

		navInfoQuakesCount = (TextView) findViewById(R.id.nav_info_quakes_count);
		navInfoMagFilter = (TextView) findViewById(R.id.nav_info_mag_filter);
		navInfoTimeFilter = (TextView) findViewById(R.id.nav_info_time_filter);
		navInfoDistanceFilter = (TextView) findViewById(R.id.nav_info_distance_filter);

		ViewPager mViewPager = (ViewPager) findViewById(R.id.home_pager);
		TabLayout mainTabLayout = (TabLayout) findViewById(R.id.home_tab_layout);

		navigationView = (NavigationView) findViewById(R.id.main_navigation_view);

		menuImage.setOnClickListener(this);
		searchImage.setOnClickListener(this);

		drawerLayout.addDrawerListener(this);
		navigationView.setNavigationItemSelectedListener(this);

		// Tabs follow the order of addFrag, so the list fragment is tab 0 and the pinned fragment
		// is tab 1, matching the icon indexes set below.
		mainFragmentPagerAdapter = new CustomFragmentPagerAdapter(getSupportFragmentManager());

		// Applying the main typeface to the app title
		appTitle.setTypeface(app.getMainTypeface());

		quakesListFrag = new QuakesList();
		quakesPinnedFrag = new QuakesPinned();

		mainFragmentPagerAdapter.addFrag(quakesListFrag, "Quakes List");
		mainFragmentPagerAdapter.addFrag(quakesPinnedFrag, "Quakes Pinned");

		mViewPager.setAdapter(mainFragmentPagerAdapter);
		mainTabLayout.setupWithViewPager(mViewPager);

		// getTabAt returns null if a tab is missing; the resulting NullPointerException is logged
		// and the remaining icons are skipped, so the screen still opens.
		try {
			mainTabLayout.getTabAt(0).setIcon(R.drawable.tab_list_icon_selector);
			mainTabLayout.getTabAt(1).setIcon(R.drawable.tab_pin_icon_selector);
		} catch (NullPointerException npe) {
			Log.e(TAG, Log.getStackTraceString(npe));
		}

		shareApp = new Intent(android.content.Intent.ACTION_SEND);
		shareApp.setType("text/plain");
		shareApp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareApp.putExtra(Intent.EXTRA_TEXT, String.format(Locale.ENGLISH,
				getString(R.string.hey_checkout_this_app), getString(R.string.app_url_short)));

		// Shows the prompt on every multiple of the threshold while the flag is still true; for
		// example, with a threshold of 5 it appears on launches 5, 10 and 15. The threshold
		// resource must not be 0, or the modulo throws ArithmeticException.
		if (app.getAppLaunchCount() %
				getResources().getInteger(R.integer.share_app_dialog_launch_threshold)
				== 0
				&& eventsTrackPreferences.getBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_APP, true)) {
			showShareAppDialog();
		}
		// Checked separately from the share prompt, so when the launch count is a multiple of both
		// thresholds the two dialogs can open on the same launch.
		if (app.getAppLaunchCount() %
				getResources().getInteger(R.integer.rate_app_dialog_launch_threshold)
				== 0
				&& eventsTrackPreferences.getBoolean(Constant.EVENT_SHOULD_SHOW_RATE_APP, true)) {
			showRateAppDialog();
		}

		// The view is looked up even when ads are disabled, so onResume can still hide it after
		// the ads remover is bought.
		bannerAd = (AdView) findViewById(R.id.home_banner_ad);
		if (!sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover), false)) {
			loadAds();
		}

	}

	private void loadAds() {
		AdRequest.Builder adRequest = new AdRequest.Builder();

		bannerAd.loadAd(adRequest.build());
		// The listener is attached after loadAd is called, and it only switches visibility: the
		// banner is shown when an ad arrives and removed from layout when loading fails.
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
				// The exception is thrown and caught at once only to log a stack trace that
				// carries the error code; nothing leaves this callback.
				try {
					throw new AdFailedException("Ads failed to load with error code: " + i);
				} catch (AdFailedException afe) {
					Log.e(TAG, Log.getStackTraceString(afe));
				}
			}
		});
	}

	private void showShareAppDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.share)
				.setMessage(R.string.share_app_dialog_message)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both Share and Never ask again clear the flag, so only Not now leaves
						// the prompt eligible for a later multiple of the threshold.
						eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_APP, false).apply();
						startActivity(Intent.createChooser(shareApp, "Share via"));
					}
				})
				.setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_SHARE_APP, false).apply();
					}
				})
				.setNegativeButton(R.string.not_now, null)
				.show();
	}

	private void showRateAppDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.rate)
				.setMessage(R.string.rate_app_dialog_message)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_RATE_APP, false).apply();
						// Tries the store app's market URI first; if no activity handles it, falls
						// back to the web store URL from resources.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.cyvilor.earthquakeapp")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.app_url_play_store))));
						}
					}
				})
				.setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						eventsTrackPreferences.edit().putBoolean(Constant.EVENT_SHOULD_SHOW_RATE_APP, false).apply();
					}
				})
				.setNegativeButton(R.string.not_now, null)
				.show();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Each handled item closes the drawer before starting its target and returns true to mark
		// the selection as consumed; an unknown id returns false.
		switch (item.getItemId()) {
			case R.id.nav_item_settings:
				drawerLayout.closeDrawer(Gravity.START, true);
				startActivity(new Intent(Home.this, Settings.class));
				return true;
			case R.id.nav_item_share:
				drawerLayout.closeDrawer(Gravity.START, true);
				Answers.getInstance().logShare(fabricShareEvent);
				startActivity(Intent.createChooser(shareApp, "Share via"));
				return true;
			case R.id.nav_item_feedback:
				drawerLayout.closeDrawer(Gravity.START, true);
				Intent sendFeedback = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", getString(R.string.app_email), null));
				sendFeedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Bug report");
				try {
					startActivity(sendFeedback);
				} catch (android.content.ActivityNotFoundException anfe) {
					Toast.makeText(context,
							"App to send email not found!\nPlease send your " +
									"queries at " + getString(R.string.app_email),
							Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.nav_item_map:
				drawerLayout.closeDrawer(Gravity.START, true);
				startActivity(new Intent(Home.this, QuakesMap.class));
				return true;
			case R.id.nav_item_search:
				drawerLayout.closeDrawer(Gravity.START, true);
				// Opened for result like the toolbar search icon, so a quake changed in Search
				// comes back through onActivityResult.
				startActivityForResult(
						new Intent(Home.this, Search.class), REQ_REFRESH_QUAKE_LISTS);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.home_menu_image:
				drawerLayout.openDrawer(Gravity.START);
				break;
			case R.id.home_search_image:
				startActivityForResult(new Intent(Home.this, Search.class), REQ_REFRESH_QUAKE_LISTS);
				break;
		}
	}

	@Override
	public void onPinClicked(String quakeID) {
		// The same id goes to both fragments, pinned list first, so a pin toggled in either tab
		// shows in the other.
		quakesPinnedFrag.updatePinnedQuakeList(quakeID);
		quakesListFrag.updateQuakeList(quakeID);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// The refresh needs all three: the matching request code, RES_SHOULD_REFRESH and an intent
		// carrying QUAKE_ID; any other result falls through to the superclass.
		if (reqCode == REQ_REFRESH_QUAKE_LISTS && resCode == RES_SHOULD_REFRESH
				&& data != null && data.hasExtra(Constant.QUAKE_ID)) {
			quakesPinnedFrag.updatePinnedQuakeList(data.getStringExtra(Constant.QUAKE_ID));
			quakesListFrag.updateQuakeList(data.getStringExtra(Constant.QUAKE_ID));
		} else {
			super.onActivityResult(reqCode, resCode, data);
		}
	}

	/**
	 * Refreshes/Updates the nav footer quick info about user preferences
	 */
	public void refreshFooterQuickInfo() {

		String quakeCount;
		String magFilterRange;
		String timeFilter;
		String distanceFilter;

		// If the list fragment's list is not yet set, the NullPointerException is caught and the
		// footer shows Error instead of a count.
		try {
			quakeCount = "Showing " + quakesListFrag.quakesArrayList.size() + " earthquakes";
		} catch (NullPointerException npe) {
			quakeCount = "Error";
		}

		// The stored distance must be an integer string, or parseInt throws NumberFormatException.
		int dis = Integer.parseInt(sharedPreferences.getString(
				getString(R.string.pref_key_distance), getString(R.string.pref_default_distance)));
		String distanceUnit = sharedPreferences.getString(
				getString(R.string.pref_key_distance_unit), "mi");

		// Each pair of stored values maps to one label, and the unit string is appended as stored;
		// for example, 160934 with unit mi gives W/I 100 mi. Any value not listed, including -1,
		// shows All.
		switch (dis) {
			case 100000:
			case 160934:
				distanceFilter = String.format("W/I 100 %s.", distanceUnit);
				break;
			case 500000:
			case 804672:
				distanceFilter = String.format("W/I 500 %s.", distanceUnit);
				break;
			case 1000000:
			case 1609344:
				distanceFilter = String.format("W/I 1000 %s.", distanceUnit);
				break;
			case 2000000:
			case 3218688:
				distanceFilter = String.format("W/I 2000 %s.", distanceUnit);
				break;
			case 4000000:
			case 6437376:
				distanceFilter = String.format("W/I 4000 %s.", distanceUnit);
				break;
			case 5000000:
			case 8046720:
				distanceFilter = String.format("W/I 5000 %s.", distanceUnit);
				break;
			case 8000000:
			case 12874752:
				distanceFilter = String.format("W/I 8000 %s.", distanceUnit);
				break;
			case -1:
			default:
				distanceFilter = "All";
				break;
		}

		String timePref = sharedPreferences.getString(
				getString(R.string.pref_key_time), getString(R.string.pref_default_time));

		// Matches the stored millisecond string exactly; for example, 86400000 gives Past Day, and
		// any other string shows NA.
		switch (timePref) {
			case "3600000":
				timeFilter = "Past Hour";
				break;
			case "86400000":
				timeFilter = "Past Day";
				break;
			case "604800000":
				timeFilter = "Past Week";
				break;
			case "2629746000":
				timeFilter = "Past Month";
				break;
			case "31449600000":
				timeFilter = "Past Year";
				break;
			default:
				timeFilter = "NA";
		}

		String minMag = sharedPreferences.getString(
				getString(R.string.pref_key_mag_min), getString(R.string.pref_default_mag_min));
		String maxMag = sharedPreferences.getString(
				getString(R.string.pref_key_mag_max), getString(R.string.pref_default_mag_max));

		navInfoQuakesCount.setText(quakeCount);
		// Magnitudes are shown exactly as stored, so a min of 2.5 and max of 10 read 2.5 - 10.
		navInfoMagFilter.setText(String.format("%s - %s", minMag, maxMag));
		navInfoTimeFilter.setText(timeFilter);
		navInfoDistanceFilter.setText(distanceFilter);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Rebuilding on each open keeps the footer current after settings or list contents change
		// while the drawer was closed.
		refreshFooterQuickInfo();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

}
