// Stand-in for Google Mobile Ads' MobileAds: no ad service here, so it only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "initialize " + appId + " (no ad service here)");
    }
}
