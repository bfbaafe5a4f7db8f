/*
 * Builds the app's preference screen and wires three items. The share item opens a send chooser
 * with a formatted message. The distance-unit switch swaps the distance list between mile and
 * kilometre option arrays. The ads-remover switch starts a chain of asynchronous billing steps:
 * helper setup, then an inventory query, then, only if the item is not owned, the purchase flow.
 * Each step is started from the previous step's callback. Results are written both to the
 * shared-preferences flag and to the switch. The helper is held in a field and disposed and set to
 * null on each failure and after a purchase finishes.
 */
package com.cyvilor.earthquakeapp.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.billing_helper.IabHelper;
import com.cyvilor.earthquakeapp.billing_helper.IabResult;
import com.cyvilor.earthquakeapp.billing_helper.Inventory;
import com.cyvilor.earthquakeapp.billing_helper.Purchase;
import com.cyvilor.earthquakeapp.preference.ImperialMetricSwitch;
import com.cyvilor.earthquakeapp.utility.Constant;

import java.util.Locale;

public class Settings extends PreferenceFragment {

    private static final String TAG = Settings.class.getSimpleName();

    // Preference to share app with others.
    Preference sharePreference;

    // Shared preferences for app.
    SharedPreferences sharedPreferences;

    // List preference for types of distance to display.
    ListPreference distanceList;

    // Switch preference. Hides ads.
    SwitchPreference adsRemover;

    // Switch preference for the distance unit, miles or kilometers.
    ImperialMetricSwitch distanceUnit;

    // Helper class for in-app billing.
    IabHelper inAppBillingHelper;

    /**
     * This is the request code passed to launchPurchaseFlow for the ads-remover purchase.
     */
    private final int REQ_CODE_ADS_REMOVER = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences must be loaded before any findPreference call below, or those calls would
        // return null.
        addPreferencesFromResource(R.xml.preferences);

        // Get reference to share preference.
        sharePreference = findPreference(getString(R.string.pref_key_share_app));

        // Get references to app's shared preferences.
        sharedPreferences = sharePreference.getSharedPreferences();

        // Get reference to remove all ads preference.
        adsRemover = (SwitchPreference) findPreference(getString(R.string.pref_key_ads_remover));

        // Set share app preference click listener.
        sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Log share event.
                Answers.getInstance().logShare(new ShareEvent()
                        .putContentType(Constant.FABRIC_EVENT_SHARE_CONTENT_TYPE_APP));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The string resource is used as a format pattern, and the short app URL fills its
                // placeholder.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.ENGLISH,
                        getString(R.string.hey_checkout_this_app),
                        getString(R.string.app_url_short)));
                startActivity(Intent.createChooser(shareIntent, "Share via"));

                return true;
            }
        });

        // Get reference to distance list preference.
        distanceList =
                (ListPreference) findPreference(getString(R.string.pref_key_distance));

        // When no unit is stored, the default is "mi". Any other stored value switches the list to
        // the kilometre arrays; otherwise the entries from the XML stay in place.
        if (!sharedPreferences.getString(getString(R.string.pref_key_distance_unit),
                "mi").equals("mi")) {

            distanceList.setEntries(R.array.distance_options_kilometers);
            distanceList.setEntryValues(R.array.distance_values_kilometers);

        }

        // Get reference to distance unit preference.
        distanceUnit =
                (ImperialMetricSwitch) findPreference(getString(R.string.pref_key_distance_unit));

        // Set change event click listener.
        distanceUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The arrays are picked from the unit string stored in shared preferences, not
                // from the new value o passed to the listener.
                if (sharedPreferences.getString(getString(R.string.pref_key_distance_unit),
                        "mi").equals("mi")) {

                    distanceList.setEntries(R.array.distance_options_miles);
                    distanceList.setEntryValues(R.array.distance_values_miles);

                } else {

                    distanceList.setEntries(R.array.distance_options_kilometers);
                    distanceList.setEntryValues(R.array.distance_values_kilometers);

                }

                // After the option set is swapped, the selection is reset to the default distance
                // value string.
                distanceList.setValue(getString(R.string.pref_default_distance));
                return true;
            }
        });

        // Returning false below stops the framework from applying newValue itself, so this switch
        // only changes through the setChecked calls in this listener and in the billing callbacks.
        adsRemover.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // If the stored purchase flag is already true, no billing is started and the switch is
            // simply flipped. Otherwise setupInAppBilling starts the purchase chain.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Log custom Crashlytics event.
                Answers.getInstance().logCustom(new CustomEvent("Ads remover clicked"));

                // If user already purchased ads remover option then do not
                // make in app purchase.
                if (sharedPreferences.getBoolean(getString(R.string.pref_key_ads_remover),
                        false)) {

                    // Set the switch preference accordingly.
                    adsRemover.setChecked(!adsRemover.isChecked());

                } else {

                    // Setup in-app-billing
                    setupInAppBilling();

                }

                return false;
            }
        });

    }

    // Initialize in-app billing.
    private void setupInAppBilling() {

        // Create helper class
        inAppBillingHelper = new IabHelper(getActivity().getApplicationContext(),
                getString(R.string.base64_billing_license_public_key));

        // Start setup. The specified listener will be called once setup completes.
        inAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // This runs asynchronously once setup ends. Only on success does the chain continue to
            // the inventory query.
            @Override
            public void onIabSetupFinished(IabResult result) {

                // Successfully setup in app billing.
                if (result.isSuccess()) {

                    Log.d(TAG, "In-app billing setup successfully");

                    // Queries purchased in app items to see if in app billing
                    // of ads remover has been done already.
                    queryPurchasedItem();

                } else {    // Failed to setup.

                    Log.e(TAG, "Error while setting up in-app billing: " +
                            result);

                    // Show error message.
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();

                    // Dispose helper object.
                    try {
                        // Dispose can throw while another async operation is running. The finally
                        // block still drops the field, so a later tap builds a fresh helper.
                        inAppBillingHelper.dispose();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    } finally {
                        inAppBillingHelper = null;
                    }

                }
            }
        });

    }

    private void queryPurchasedItem() {

        // Called when querying purchased items has finished.
        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                        // The stored flag and the switch are both set from the inventory. The
                        // purchase flow is launched only when the SKU is not owned.
                        if (result.isSuccess()) {

                            Log.d(TAG, "Purchased items queried successfully");

                            // Check if user already bought the ads remover.
                            boolean userBoughtRemoveAllAds =
                                    inv.hasPurchase(getString(R.string.sku_ads_remover_id));

                            if (userBoughtRemoveAllAds) {

                                // Set up preferences for ads remover
                                sharedPreferences.edit().putBoolean
                                        (getString(R.string.pref_key_ads_remover), true).apply();
                                adsRemover.setChecked(true);

                            } else {
                                // Set up preferences for ads remover
                                sharedPreferences.edit().putBoolean
                                        (getString(R.string.pref_key_ads_remover), false).apply();
                                adsRemover.setChecked(false);

                                // Ask for in app billing
                                purchaseAdsRemover();

                            }

                        } else {

                            Log.e(TAG, "Error while querying purchased items: " +
                                    result);

                            // Set message.
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();

                            // Dispose helper object.
                            try {
                                inAppBillingHelper.dispose();
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            } finally {
                                inAppBillingHelper = null;
                            }

                        }
                    }
                };

        // The query starts only after setup has succeeded, because it is called from the setup
        // callback.
        try {

            inAppBillingHelper.queryInventoryAsync(queryInventoryFinishedListener);

        } catch (IabHelper.IabAsyncInProgressException e) {
            // If the helper refuses because another async operation is in progress, this is only
            // logged. No message is shown and the helper is kept.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void purchaseAdsRemover() {

        // Handles purchase flow.
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {

                        if (result.isSuccess()) {

                            Log.d(TAG, "Item purchased successfully: " + info);

                            // The flag and switch are set only when the returned SKU matches the
                            // ads-remover id. The thank-you message is shown for any successful
                            // purchase.
                            if (info.getSku().equals(getString(R.string.sku_ads_remover_id))) {

                                adsRemover.setChecked(true);

                                sharedPreferences.edit().putBoolean(getString(R.string.pref_key_ads_remover),
                                        true).apply();

                            }

                            // Thank you message.
                            Toast.makeText(getActivity(), getString(R.string.purchase_thanks_message),
                                    Toast.LENGTH_LONG).show();

                        } else {

                            Log.e(TAG, "Failed to purchase item: " + result);

                            // Set message.
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();

                        }

                        // Dispose helper.
                        try {
                            // The helper is disposed here whether the purchase succeeded or
                            // failed.
                            inAppBillingHelper.dispose();
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        } finally {
                            inAppBillingHelper = null;
                        }
                    }
                };

        try {
            // The activity, SKU, request code and listener are handed to the helper. The result
            // arrives in purchaseFinishedListener.
            inAppBillingHelper.launchPurchaseFlow(getActivity(), getString(R.string.sku_ads_remover_id),
                    REQ_CODE_ADS_REMOVER, purchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

}
